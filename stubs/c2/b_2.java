// Stand-in for google-api-services-drive File under its short name.
package c2;

import com.google.api.services.drive.model.File;

import java.util.List;

public class b_2 extends File {
	@Override
	public b_2 u(List<String> parents) {
		super.u(parents);
		return this;
	}

	@Override
	public b_2 s(String mimeType) {
		super.s(mimeType);
		return this;
	}

	@Override
	public b_2 t(String name) {
		super.t(name);
		return this;
	}
}

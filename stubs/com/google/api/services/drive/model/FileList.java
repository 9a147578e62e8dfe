// Stand-in for google-api-services-drive FileList: the files a list request found.
package com.google.api.services.drive.model;

import java.util.ArrayList;

public class FileList extends ArrayList<File> {
}

package resources;

public abstract class ResourceIds {
    // drawable resource id
    public static final int id;

    static {
        // Assigned here, not inline, so other classes read it at runtime.
        id = 2131230906;
    }

}

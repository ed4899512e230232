package android.support.v4.app;

/**
 * The support library's FragmentActivity under the short name the framework's pages extend.
 */
public class f extends FragmentActivity {
}

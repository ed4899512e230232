package android.support.v4.app;

/**
 * Stand-in for the support library's class under the short name the framework's page base imports
 * (android.support.v4.app.f): the support library's FragmentActivity (support-v4 r7).
 */
public class f extends FragmentActivity {
}

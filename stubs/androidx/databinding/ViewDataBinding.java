package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding (not served by any reachable registry):
 * only the type that DataBinderMapper's signatures name; the app has no data-binding layouts.
 */
public abstract class ViewDataBinding {
}

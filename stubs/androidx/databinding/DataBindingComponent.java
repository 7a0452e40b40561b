package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent (not served by any reachable
 * registry); the generated one is empty when no binding adapters are declared.
 */
public interface DataBindingComponent {
}

/**
 * Parameters that carry no key.
 */
public interface EmptyKeyParameters extends CipherParameters {
}

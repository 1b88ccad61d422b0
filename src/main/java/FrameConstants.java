/**
 * Declares one compile-time constant: a time step with value 2.
 */
interface FrameConstants {

	static final int     timeStepMs               = 2;

}

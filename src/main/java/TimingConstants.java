/**
 * Declares two compile-time integer constants, 10 and 2.
 */
interface TimingConstants {

    int valueA = 10;
    int valueB = 2;

}

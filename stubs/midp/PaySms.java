/** Stand-in for the SMS billing service. */
final class PaySms {
    static boolean finished;
    static boolean timedOut;
    static Object connection;
}

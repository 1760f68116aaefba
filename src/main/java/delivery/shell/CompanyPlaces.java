/*
 * Gives places 1 to 5 their own WebActivity and NoticeJob subclasses, which differ only in the
 * number place() returns. Companies.window and Companies.noticeJob find them by class name alone,
 * so each name's suffix must equal its number.
 */
package delivery.shell;

/** The window and notice job of every place besides place 0, each fixed to its own place number. */
public final class CompanyPlaces {
        private CompanyPlaces() {}

        /**
         * Companies.window builds "CompanyPlaces$Window1" for place 1, so the suffix and the
         * returned number must stay the same.
         */
        public static final class Window1 extends WebActivity {
                @Override
                int place() {
                        return 1;
                }
        }

        public static final class Window2 extends WebActivity {
                @Override
                int place() {
                        return 2;
                }
        }

        public static final class Window3 extends WebActivity {
                @Override
                int place() {
                        return 3;
                }
        }

        public static final class Window4 extends WebActivity {
                @Override
                int place() {
                        return 4;
                }
        }

        public static final class Window5 extends WebActivity {
                @Override
                int place() {
                        return 5;
                }
        }

        /**
         * Companies.noticeJob builds "CompanyPlaces$Notices1" for place 1, so the suffix and the
         * returned number must match.
         */
        public static final class Notices1 extends NoticeJob {
                @Override
                int place() {
                        return 1;
                }
        }

        public static final class Notices2 extends NoticeJob {
                @Override
                int place() {
                        return 2;
                }
        }

        public static final class Notices3 extends NoticeJob {
                @Override
                int place() {
                        return 3;
                }
        }

        public static final class Notices4 extends NoticeJob {
                @Override
                int place() {
                        return 4;
                }
        }

        public static final class Notices5 extends NoticeJob {
                @Override
                int place() {
                        return 5;
                }
        }
}

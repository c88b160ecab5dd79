package soldelin.core.loginhub;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }
}

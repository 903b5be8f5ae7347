package fm.radiotune.capacitor.media3;

public final class R {
    private R() {}
}

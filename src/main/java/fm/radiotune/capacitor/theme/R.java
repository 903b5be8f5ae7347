package fm.radiotune.capacitor.theme;

public final class R {
    private R() {}
}

package ar.velmetro.capacitor.systemgestures;

public final class R {
    private R() {}
}

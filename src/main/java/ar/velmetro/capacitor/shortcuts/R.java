package ar.velmetro.capacitor.shortcuts;

public final class R {
    private R() {}
}

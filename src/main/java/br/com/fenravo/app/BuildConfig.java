package br.com.fenravo.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

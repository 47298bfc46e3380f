package br.com.jaltatro.mirante_am;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

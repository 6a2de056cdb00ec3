package com.cytavel.djsenorita.senorita;

/** Holds a screen's hold on the audio cache service; the screens only ever clear it. */
public class CacheServiceHolder {
}

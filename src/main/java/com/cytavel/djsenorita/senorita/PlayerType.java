/*
 * The only player type: every podcast and remote track is streamed.
 */
package com.cytavel.djsenorita.senorita;

/** How podcasts and remote tracks are played: streamed. */
public enum PlayerType {
    STREAM
}

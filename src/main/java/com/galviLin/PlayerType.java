/*
 * A player kind enum whose only value is STREAM.
 */
package com.galviLin;

enum PlayerType {
    STREAM
}

/**
 * Every test draws with the native graphics, so all of them share one Robolectric sandbox and the
 * one stand-in server that Phone starts in it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.altanex.altanex;

import org.robolectric.annotation.GraphicsMode;

/** Every test class runs in one Robolectric sandbox with native graphics (real bitmaps for photos and QR codes). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package jp.elbeza.ccnmsg;

import org.robolectric.annotation.GraphicsMode;

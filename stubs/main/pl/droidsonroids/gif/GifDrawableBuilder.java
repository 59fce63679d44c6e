// Stand-in for android-gif-drawable's GifDrawableBuilder (pl.droidsonroids.gif): remembers the
// source file and builds the stand-in GifDrawable from it.
package pl.droidsonroids.gif;

import java.io.File;
import java.io.IOException;

public class GifDrawableBuilder {
    private File file;

    public GifDrawableBuilder from(File file) {
        this.file = file;
        return this;
    }

    public GifDrawable build() throws IOException {
        if (file == null) throw new IllegalStateException("Source is not set");
        return new GifDrawable(file);
    }
}

// Stand-in for librestreaming's Size (me.lake.librestreaming), which is not served by any Maven
// repository: a width and a height.
package me.lake.librestreaming.model;

public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

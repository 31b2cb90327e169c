/*
 * Links one render listener to a tile, with a version that starts at -1 and goes back to -1 on
 * cleanup; clone makes a new entry for the same listener and copies the version into it through
 * fillClone.
 */
package ru.yandex.yandexmapkit.map;

public class TileRenderEntry {
    private TileRenderListener renderListener;
    private int version;

    public TileRenderEntry(TileRenderListener trl) {
        renderListener = trl;
        version = -1;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public TileRenderListener getRenderListener() {
        return renderListener;
    }

    public void setRenderListener(TileRenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public void cleanup() {
        version = -1;
    }

    @Override
    protected Object clone() {
        TileRenderEntry clone = new TileRenderEntry(renderListener);
        fillClone(clone);
        return clone;
    }

    public void fillClone(TileRenderEntry clone) {
        clone.version = version;
    }
}

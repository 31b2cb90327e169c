/*
 * A map tile: it holds the tile's raw data and optional parsed header, decodes that data into an
 * RGB_565 bitmap, and draws overlay layers onto it. Layers are TileRenderListener objects kept in
 * priority order in renderEntries, and bit i+1 of renderedMask records whether layer i has already
 * drawn into the current bitmap. decodeTile replaces the base bitmap and clears that mask, so
 * renderLayers later redraws every visible layer. setBitmap recycles each replaced bitmap and
 * reports changes to the TileCache. The static decode options, tile size and scale factor are
 * shared by every tile, and the static decode methods are synchronized because they use them.
 */
package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.TileCache;
import ru.yandex.TileHeader;
import ru.yandex.TileManager;
import ru.yandex.TileScaleInfo;
import ru.yandex.yandexmapkit.utils.Utils;

public class Tile {

    public final int tileX, tileY, zoom, type;
    public String sourceKey;
    public boolean noData;
    // Это поле определяет формат данных.
    // Если этот флаг выставлен, декодированный битмап проходит конвертацию формата
    public boolean needsConversion;
    public boolean updating;
    public byte status;
    public boolean loaded;
    public boolean requested;
    public boolean cancelled;
    public boolean listenerRemoved;
    public boolean checked;
    // Tiles of a custom layer are never requested from the tile server.
    public boolean custom;
    public int retryCount;
    public boolean rendered;
    public Tile parentTile = null;
    public Tile childTile = null;
    /**
     * Ordered by ascending listener priority; the index of an entry picks its bit in renderedMask,
     * so reordering the list makes the mask stale.
     */
    public List renderEntries;
    public int pendingCount;
    public int errorCount;
    public String errorMessage;
    public int loadId;
    /**
     * Entry i uses bit i+1 (mask 2 << i), so the first layer is 0b10 and the second is 0b100; bit
     * 0 is never set.
     */
    public int renderedMask = 0;
    /**
     * Set to dataVersion when a decode produces a bitmap, and reset to 0 by release.
     */
    public byte loadedVersion;
    /**
     * A value of 0 means there is nothing to decode; decodeTile and decodeBitmap then skip the
     * decode.
     */
    public byte dataVersion;
    /**
     * One-shot flag that needsRedraw reports once and then clears.
     */
    private boolean layersChanged = false;
    private Bitmap bitmap;
    private long tileId;

    /**
     * Compared in setPureData against the int read from the first four bytes of the data, to
     * detect a tile header.
     */
    public static final int headerMagic =
            Utils.readInt(new byte[]{'Y', 'T', 'L', 'D'}, 0);

    /**
     * Null unless setPureData parsed a header; the version, name, scale and data offset getters
     * fall back to defaults when it is null.
     */
    private TileHeader header;
    public byte[] pureData;

    /**
     * Multiplies the source density in decodeBitmap; at 1.0 the target density equals the source
     * density, so no density scaling happens.
     */
    private static float scaleFactor = 1.0f;
    // Размер одного тайла
    private static int tileSize = 128;
    private static boolean enabled = false;

    /**
     * Builds the shared decode options on first use, so any later static decode or setTileSize
     * call can rely on decodeOptions existing.
     */
    public Tile(Context context, long tileId, int tileX, int tileY, int zoom, int type, String sourceKey, boolean noData, boolean needsConversion) {
        // В конструкторе инициализируем набор параметров для декодирования битмапов тайлов
        Tile.initDecodeOptions(context);
        this.tileId = tileId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;
        this.type = type;
        this.sourceKey = sourceKey;
        this.noData = noData;
        this.needsConversion = needsConversion;

        updating = false;
        status = 0;

        loaded = false;
        requested = false;
        cancelled = false;
        rendered = false;

        loadId = 0;

        listenerRemoved = false;
    }

    /**
     * Adds the listener's entry only if the listener is not already present, so a duplicate call
     * does nothing.
     */
    public void addRenderListener(TileRenderListener trl) {
        if (renderEntries == null) {
            renderEntries = new ArrayList();
        }
        TileRenderEntry trw = findRenderEntry(trl);
        if (trw == null) {
            trw = trl.createEntry(this);
            int i = 0;

            // Moves past every entry with priority less than or equal to the new one, so equal
            // priorities keep insertion order; for priorities [1, 3], adding 2 gives i = 1.
            while ((i < renderEntries.size())
                    && (((TileRenderEntry) renderEntries.get(i)).getRenderListener().getPriority() <= trl.getPriority())) {
                i++;
            }

            // Inserting anywhere but the end shifts later entries to new bits, so the mask is
            // cleared and a redraw is forced; in the [1, 3] example, size 2 differs from i = 1.
            if ((renderEntries.size() != i) && (renderEntries.size() > 0)) {
                renderedMask = 0;
                layersChanged = true;
            }

            renderEntries.add(i, trw);
        }
    }

    /**
     * Removes only the first matching entry and returns whether one was found; the mask is left as
     * is, but layersChanged is set so needsRedraw reports a change.
     */
    public boolean removeRenderListener(TileRenderListener trl) {
        boolean result = false;

        if (renderEntries != null) {
            for (int i = 0; i < renderEntries.size(); i++) {
                if (((TileRenderEntry) renderEntries.get(i)).getRenderListener().equals(trl)) {
                    result = true;
                    layersChanged = true;
                    listenerRemoved = true;
                    renderEntries.remove(i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Matches with equals and returns null when the list is missing or has no entry for the
     * listener.
     */
    public TileRenderEntry findRenderEntry(TileRenderListener trl) {
        if (renderEntries != null) {
            for (int i = 0; i < renderEntries.size(); i++) {
                TileRenderEntry trw = (TileRenderEntry) renderEntries.get(i);
                if (trw.getRenderListener().equals(trl)) {
                    return trw;
                }
            }
        }

        return null;
    }

    public void markLayersChanged() {
        layersChanged = true;
    }

    /**
     * Returns true once after any layer change, then true while a hidden layer still has its bit
     * set (its pixels must be erased) or any listener says the tile needs an update.
     */
    public boolean needsRedraw() {
        if (layersChanged) {
            layersChanged = false;
            return true;
        }
        if (renderEntries == null) {
            return false;
        }
        for (int i = 0; i < renderEntries.size(); i++) {
            TileRenderListener trl = ((TileRenderEntry) renderEntries.get(i)).getRenderListener();
            if ((!trl.isVisible() && isLayerRendered(i)) || trl.needsUpdate(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when the listener has no entry, or when its entry's bit is not set in renderedMask.
     */
    public boolean isRenderedBy(TileRenderListener trl) {
        if (renderEntries == null) {
            return false;
        }
        for (int i = 0; i < renderEntries.size(); i++) {
            if (((TileRenderEntry) renderEntries.get(i)).getRenderListener().equals(trl)) {
                return isLayerRendered(i);
            }
        }
        return false;
    }

    private boolean isLayerRendered(int i) {
        // Same bit layout as renderLayers: i = 2 gives mask 8.
        int mask = 2 << i;
        return (renderedMask & mask) == mask;
    }

    /**
     * Returns true only if at least one layer drew something during this call.
     */
    public boolean renderLayers() {
        boolean result = false;

        if (renderEntries == null) {
            return result;
        }

        // The shared no-map bitmap is never drawn on, because it is reused by other tiles.
        if (getBitmap() == TiledSurface.noMapBitmap) {
            return result;
        }

        // With no base bitmap, layers draw onto a private mutable copy of the shared empty bitmap.
        if (getBitmap() == null) {
            setBitmap(TiledSurface.emptyBitmap.copy(Config.RGB_565, true));
            if (getBitmap() == null) {
                return result;
            }
        }

        // Canvas needs a mutable bitmap; setBitmap recycles the immutable original after the copy
        // is taken.
        if (!getBitmap().isMutable()) {
            setBitmap(getBitmap().copy(Config.RGB_565, true));
            if (getBitmap() == null) {
                return result;
            }
        }

        Canvas c = null;

        for (int i = 0; i < renderEntries.size(); i++) {
            int mask = 2 << i;
            TileRenderListener trl = ((TileRenderEntry) renderEntries.get(i)).getRenderListener();
            // Only visible layers whose bit is still clear are drawn, so calling this again does
            // not draw a layer twice.
            if (trl.isVisible() && ((renderedMask & mask) != mask)) {
                // Канвас создаём только при первом слое, который надо отрисовать
                if (c == null) {
                    c = new Canvas(getBitmap());
                }
                // A layer's bit is set only when its renderTile reports success, so a failed layer
                // is tried again on the next call.
                if (trl.renderTile(this, c)) {
                    renderedMask |= mask;
                    result = true;
                }
            }
        }

        return result;
    }

    // Параметры декодирования битмапов тайлов
    public static Options decodeOptions = null;

    /**
     * Метод установки параметров для последующего декодирования битмапов тайлов.
     */
    public static synchronized Options initDecodeOptions(Context context) {
        // Заполняем все возможные параметры декодирования
        if (decodeOptions == null) {
            // Only the first call creates the options; later calls return the same shared object
            // whatever context they get.
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;
            decodeOptions.inPurgeable = true;

            // Размер тайла
            decodeOptions.outHeight = Tile.tileSize;
            decodeOptions.outWidth = Tile.tileSize;

            // Плотность экрана
            decodeOptions.inDensity = Utils.getDensity(context);

            // Временный буфер для декодирования
            decodeOptions.inTempStorage = new byte[Tile.tileSize * Tile.tileSize * 5];
        }

        // With the default size of 128, the temporary decode buffer is 128 * 128 * 5 = 81920
        // bytes.
        return decodeOptions;
    }

    /**
     * Дейстиве декодирования тайла.
     * На вход подается тайл, на выходе содержиоме битмапа декодированного тайла
     */
    public static synchronized boolean decodeTile(Tile tile) {
        // Tiles marked noData never decode and report no rendered layers.
        if (tile.noData) {
            return false;
        }

        // Captured before the decode, because clearLayers below sets renderedMask to 0; the result
        // tells whether layers had been drawn before.
        boolean result = (tile.renderedMask != 0);

        // Получаем доступ к кэшу
        TileCache cache = null;
        // Without a manager or cache the tile is left unchanged, and the earlier layer state is
        // still returned.
        TileManager manager = TileManager.getInstance();
        if (manager == null) {
            return result;
        } else {
            cache = manager.getCache();
            if (cache == null) {
                return result;
            }
        }

        // Если dataVersion нулевая, то дальше не выполняемся,
        // так как декодировать битмап нельзя.
        if (tile.dataVersion != 0) {
            // A null result from decodeBitmap still replaces the current bitmap, which then gets
            // recycled.
            try {
                Bitmap bmp = decodeBitmap(tile);
                if (bmp != null) {
                    tile.loadedVersion = tile.dataVersion;
                }
                // Оригинальное содержимое тайла устанавливаем
                tile.setBitmap(bmp);
            } catch (Throwable th) {
                // On any failure, including OutOfMemoryError, the cache is asked to free memory
                // and the tile drops its bitmap and all its layers.
                cache.freeMemory();
                tile.release();
            }
            // Очищаем слои тайла
            tile.clearLayers();
        }

        return result;
    }

    /**
     * Resets each entry's version to -1 and clears every rendered bit, so the next renderLayers
     * redraws all visible layers.
     */
    public void clearLayers() {
        if (renderEntries != null) {
            for (TileRenderEntry rent : (List<TileRenderEntry>) renderEntries) {
                rent.cleanup();
            }
        }

        // Clearing the mask is needed because the layer pixels belonged to the bitmap that was
        // replaced.
        renderedMask = 0;
    }

    /**
     * Recycles the bitmap through setBitmap, marks no version loaded and removes every layer
     * entry.
     */
    public void release() {
        setBitmap((Bitmap) null);
        loadedVersion = 0;
        clearLayers();

        if (renderEntries != null) {
            renderEntries.clear();
        }
    }

    /**
     * pureData is always set to the given array; a header is parsed only for data of at least 30
     * bytes that starts with headerMagic.
     */
    public void setPureData(byte[] data) {
        header = null;
        // Null, short or unmarked data is kept as plain image data with no header.
        if ((data == null) || (data.length < 30) || (Utils.readInt(data, 0) != headerMagic)) {
            // bad header or pure tile
            pureData = data;
        } else {
            try {
                pureData = data;
                header = new TileHeader(pureData);
            } catch (Exception e) {
                // If parsing fails, the header stays null from the reset above, so the data is
                // treated as having no header.
                pureData = data;
            }
        }
    }

    public byte[] getPureData() {
        return pureData;
    }

    /**
     * Returns 0 when there is no header; setTileVersion is ignored in that case.
     */
    public int getTileVersion() {
        return (header != null ? header.version : 0);
    }

    public void setTileVersion(int version) {
        if (header != null) {
            header.version = version;
        }
    }

    public String getTileName() {
        return (header != null ? header.name : "");
    }

    /**
     * Uses only the first scale entry; returns 0 when there is no header or the scale list is
     * empty.
     */
    public int getTileScaleFactor() {
        if (header != null && header.scales != null && header.scales.size() > 0) {
            return ((TileScaleInfo) header.scales.get(0)).scaleFactor;
        }

        return 0;
    }

    /**
     * Returns null for noData tiles, for a zero dataVersion, for missing data and for a failed
     * decode; otherwise it returns an RGB_565 bitmap.
     */
    public static synchronized Bitmap decodeBitmap(Tile tile) {

        byte version = tile.dataVersion;
        Bitmap bmp = null;  // В этом мы возвращаем декодированный битмап

        if (tile.noData) {
            return bmp;
        }

        // Если dataVersion нулевая, то дальше не выполняемся,
        // так как декодировать битмап нельзя.
        if (version != 0) {
            // Identity check: this exact shared array marks a tile with no map and maps to the
            // shared no-map bitmap instead of decoding.
            if (tile.getPureData() == TiledSurface.placeholderColor) {
                bmp = TiledSurface.noMapBitmap;
            } else {
                try {
                    if (tile.getPureData() != null) {
                        // Смещение данных после заголовка тайла
                        int offset = 0;
                        // With a header, decoding starts after it at dataOffset; without one, the
                        // whole array is image data.
                        if (tile.header != null) {
                            offset = tile.header.dataOffset;
                        }

                        // Вычисляем фактор масштабирования, учитывая полученные
                        // пропорции для увеличения
                        Tile.decodeOptions.inTargetDensity = (int) (Tile.decodeOptions.inDensity * Tile.getFactorScaleTile());
                        // Пытаемся создать битмап
                        bmp = BitmapFactory.decodeByteArray(tile.getPureData(),
                                                            offset,
                                                            tile.getPureData().length - offset,
                                                            Tile.decodeOptions);

                        // Конвертация формата
                        if ((bmp != null) && tile.needsConversion) {
                            // Replaces bmp with the result of Utils.convertFormat when the tile's
                            // needsConversion flag is set.
                            bmp = Utils.convertFormat(bmp);
                        }

                        // Если битмап меньше размера тайла, растягиваем его
                        if (bmp != null && bmp.getWidth() < Tile.getSizeTile()) {
                            // For example, a 128-pixel-wide image with a tile size of 256 is
                            // scaled up to 256x256 with filtering.
                            Bitmap src = bmp;
                            bmp = Bitmap.createScaledBitmap(src, Tile.getSizeTile(), Tile.getSizeTile(), true);
                            // The smaller source is recycled right away, since only the scaled
                            // copy is kept.
                            src.recycle();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // On out-of-memory the cache frees memory and null is returned; other decode
                    // exceptions also give null.
                    TileManager.getInstance().getCache().freeMemory();
                } catch (Exception e) {
                    // Ошибку декодирования игнорируем
                }

                // Copies any bitmap that is not RGB_565 into a mutable RGB_565 one, so every tile
                // bitmap has the same format.
                if ((bmp != null) && ((bmp.getConfig() == null) || (bmp.getConfig() != Bitmap.Config.RGB_565))) {
                    bmp = bmp.copy(Bitmap.Config.RGB_565, true);
                }
            }
        }

        return bmp;
    }

    /**
     * Получить содержимое тайла.
     * Сначала проверяется, что есть загруженный тайл,
     * а затем, что надо бы попытаться декодировать тайл,
     * если декодирование не было выполенено ранее.
     * Возвращаемое содержимое может быть нулем!
     */
    public Bitmap getOrLoadBitmap() {
        // Decodes lazily on first access; the result can still be null if the decode fails or
        // there is no data.
        if ((getBitmap() == null) && !noData) {
            decodeTile(this);
        }

        return getBitmap();
    }

    public byte[] getPayload() {
        // Only tiles that have a header and are marked noData return the bytes after dataOffset,
        // as a new array.
        if ((header != null) && noData) {
            int offset = header.dataOffset;
            int size = pureData.length - offset;

            // A dataOffset larger than the array gives a negative size, which returns null instead
            // of copying.
            if (size < 0) {
                return null;
            }

            byte[] res = new byte[size];
            System.arraycopy(pureData, offset, res, 0, size);
            return res;
        }
        return null;
    }

    /**
     * Packs x from bit 24, y in the low bits, zoom from bit 48 and type from bit 53; x = 1, y = 2,
     * zoom = 3, type = 0 gives (1 << 24) | 2 | (3L << 48).
     */
    public static long makeTileId(int x, int y, int zoom, int type) {
        // Для корректной битовой манипуляции надо писать значения типа не
        // int, а long. 
        long hash = x;
        // x must be widened to long before the shift, so its bits above 24 are not lost in 32-bit
        // arithmetic.
        hash <<= 24;
        hash |= y;
        hash |= (long) zoom << 48;
        hash |= (long) type << 53;
        return hash;
    }

    public long getTileId() {
        return tileId;
    }

    public static float getFactorScaleTile() {
        return Tile.scaleFactor;
    }

    public static int getSizeTile() {
        return Tile.tileSize;
    }

    /**
     * Requires decodeOptions to exist already, which the Tile constructor or initDecodeOptions
     * guarantees.
     */
    public static void setTileSize(int size) {
        Tile.tileSize = size;
        // Keeps the shared decode options and temporary buffer in step with the new size; size 256
        // gives a 327680-byte buffer.
        Tile.decodeOptions.outHeight = decodeOptions.outWidth = Tile.tileSize;
        Tile.decodeOptions.inTempStorage = new byte[Tile.tileSize * Tile.tileSize * 5];
    }

    /**
     * Ratio to the 128-pixel base size: 256 gives 2.0.
     */
    public static float getFactorSizeTile() {
        return Tile.tileSize / 128f;
    }

    public static void setEnabled(boolean isEnabled) {
        Tile.enabled = isEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The old bitmap is recycled and reported to the cache unless it is one of the shared bitmaps.
     */
    public void setBitmap(Bitmap bitmap) {
        Bitmap previous = this.bitmap;
        this.bitmap = bitmap;

        TileManager manager = TileManager.getInstance();
        TileCache cache = (manager != null ? manager.getCache() : null);

        // The shared empty and no-map bitmaps are used by many tiles, so they are never recycled
        // here.
        if ((previous != null)
            && (previous != TiledSurface.emptyBitmap)
            && (previous != TiledSurface.noMapBitmap)) {
            previous.recycle();
            if (cache != null) {
                cache.onBitmapRecycled(this);
            }
        }

        // Only bitmaps owned by this tile are reported to the cache as set.
        if ((bitmap != null)
                && (bitmap != TiledSurface.emptyBitmap)
                && (bitmap != TiledSurface.noMapBitmap)) {
            if (cache != null) {
                cache.onBitmapSet(this);
            }
        }
    }
}

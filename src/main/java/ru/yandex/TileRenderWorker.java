package ru.yandex;

import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Этот класс обрабатывает очередь сервисных тайлов {@link TiledSurface}, пока поверхность не остановлена.
 */
public class TileRenderWorker implements Runnable {

    final TiledSurface surface;

    public TileRenderWorker(TiledSurface _worker) {
        this.surface = _worker; 
    }

    /**
     * Work is pending while the read and write indices hold different values. This is
     * read under the surface lock.
     */
    private boolean hasPendingTiles()
    {
        synchronized(TiledSurface.getLock(surface))
        {
            return (TiledSurface.getOverlayCount(surface) != TiledSurface.getTileCount(surface));
        }
    }
    
    private ServiceTile nextTile() 
    {
        ServiceTile tile;
        synchronized(TiledSurface.getLock(surface))
        {
            if (TiledSurface.getOverlayCount(surface) >=
                    TiledSurface.getOverlays(surface).length) 
            {
                TiledSurface.setOverlayCount(surface, 0);
            }
            tile = TiledSurface.getOverlays(surface)[
                                             TiledSurface.nextOverlayIndex(surface)];
        }
        return tile;
    }

    public void run()
    {
        ServiceTile tile;
        // The catch below swallows everything, including InterruptedException, so only
        // TiledSurface.isStopped returning true ends this loop.
        while (!TiledSurface.isStopped(surface)) 
        {
            try
            {
                while (!TiledSurface.isStopped(surface) && hasPendingTiles())
                {
                   if ((tile = nextTile()) != null)
                   {
                       tile.render(TiledSurface.getStatistics(surface));
                   }
                }
                // The pending check is repeated under the lock before wait(), so a notify sent
                // under the same lock between the loops is not lost.
                synchronized(TiledSurface.getLock(surface))
                {
                    if (!TiledSurface.isStopped(surface) && !hasPendingTiles())
                    {
                        TiledSurface.getLock(surface).wait(); 
                    }
                }
            } catch (Throwable ex)
            {

            }
        }
    }
}

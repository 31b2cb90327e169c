package ru.yandex;

import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Этот класс обрабатывает очередь сервисных тайлов {@link TiledSurface}, пока поверхность не остановлена.
 */
public class TileRenderWorker implements Runnable {

    final TiledSurface surface;

    public TileRenderWorker(TiledSurface surface) {
        this.surface = surface; 
    }

    /**
     * Work is pending while the read and write indices hold different values. This is
     * read under the surface lock.
     */
    private boolean hasPendingTiles()
    {
        synchronized(TiledSurface.getServiceTileLock(surface))
        {
            return (TiledSurface.getServiceTileRead(surface) != TiledSurface.getServiceTileWrite(surface));
        }
    }
    
    private ServiceTile nextTile() 
    {
        ServiceTile tile;
        synchronized(TiledSurface.getServiceTileLock(surface))
        {
            if (TiledSurface.getServiceTileRead(surface) >=
                    TiledSurface.getServiceTiles(surface).length) 
            {
                TiledSurface.setServiceTileRead(surface, 0);
            }
            tile = TiledSurface.getServiceTiles(surface)[
                                             TiledSurface.nextServiceTileRead(surface)];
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
                synchronized(TiledSurface.getServiceTileLock(surface))
                {
                    if (!TiledSurface.isStopped(surface) && !hasPendingTiles())
                    {
                        TiledSurface.getServiceTileLock(surface).wait(); 
                    }
                }
            } catch (Throwable ex)
            {

            }
        }
    }
}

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
     * Work is pending while TiledSurface.b and TiledSurface.c return different values. This is
     * read under the surface lock.
     */
    private boolean hasPendingTiles()
    {
        synchronized(TiledSurface.a(surface))
        {
            return (TiledSurface.b(surface) != TiledSurface.c(surface));
        }
    }
    
    private ServiceTile nextTile() 
    {
        ServiceTile tile;
        synchronized(TiledSurface.a(surface))
        {
            if (TiledSurface.b(surface) >=
                    TiledSurface.d(surface).length) 
            {
                TiledSurface.a(surface, 0);
            }
            tile = TiledSurface.d(surface)[
                                             TiledSurface.e(surface)];
        }
        return tile;
    }

    public void run()
    {
        ServiceTile tile;
        // The catch below swallows everything, including InterruptedException, so only
        // TiledSurface.f returning true ends this loop.
        while (!TiledSurface.f(surface)) 
        {
            try
            {
                while (!TiledSurface.f(surface) && hasPendingTiles())
                {
                   if ((tile = nextTile()) != null)
                   {
                       tile.render(TiledSurface.g(surface));
                   }
                }
                // The pending check is repeated under the lock before wait(), so a notify sent
                // under the same lock between the loops is not lost.
                synchronized(TiledSurface.a(surface))
                {
                    if (!TiledSurface.f(surface) && !hasPendingTiles())
                    {
                        TiledSurface.a(surface).wait(); 
                    }
                }
            } catch (Throwable ex)
            {

            }
        }
    }
}

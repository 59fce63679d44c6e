/*
 * Orders overlay layers by ascending index for sorting.
 */
package com.example.flutter_mpv_player.compositor.layer

/**
 * LayerIndexComparator
 * 
 * レイヤーをそのindex値で大小を比較する
 */
class LayerIndexComparator<T> : Comparator<OverlayLayerData> {
    override fun compare(first: OverlayLayerData, second: OverlayLayerData): Int {
        // Negative when first has the lower index, zero on ties.
        return compareValues(first.index, second.index)
    }
}

/*
 * Gives every RecyclerView item the same pixel gap on a chosen set of sides, and defaults to left
 * and right when only a size is passed.
 */
package fi.lanrovia.hbx.api.client.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.common.collect.ImmutableSet

open class SpaceDecoration(private var space: Int, vararg directions: SpaceDecoration.Direction) : RecyclerView.ItemDecoration()
{
    enum class Direction
    {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    /**
     * Copied into an immutable set, so a repeated direction counts once and later changes to the
     * caller's array have no effect.
     */
    private val directions: ImmutableSet<Direction> = ImmutableSet.copyOf(directions)

    constructor(spacepx: Int) : this(spacepx, Direction.LEFT, Direction.RIGHT)

    fun setSpace(space: Int)
    {
        this.space = space
    }

    /**
     * Sides not in the set keep the zero the superclass writes, and a value passed to setSpace
     * shows up on the next layout pass.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State)
    {
        super.getItemOffsets(outRect, view, parent, state)
        for (direction in directions)
        {
            when (direction)
            {
                Direction.TOP -> outRect.top = space
                Direction.BOTTOM -> outRect.bottom = space
                Direction.LEFT -> outRect.left = space
                Direction.RIGHT -> outRect.right = space
            }
        }
    }
}

// EOF

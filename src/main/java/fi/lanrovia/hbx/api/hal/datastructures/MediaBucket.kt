package fi.lanrovia.hbx.api.hal.datastructures

import com.google.common.base.Optional
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator

/**
 * A group of media items (same title or series) with its first items embedded as top hits.
 */
class MediaBucket<T>(bucketRR: ReadableRepresentation) : HalResource(bucketRR) {
    val name: String = bucketRR.getValue("name", "") as String
    val count: Int = (bucketRR.getValue("count", "0") as String).toInt()
    val mediaLink: Link? = bucketRR.getLinkByRel("xrtv:media")
    val optionalSeasonMediaLink: Optional<Link> = Optional.fromNullable(bucketRR.getLinkByRel("xrtv:season"))

    @Suppress("UNCHECKED_CAST")
    val topHitList: List<T> = bucketRR.getResourcesByRel("xrtv:top-hit")
            .map { HalObjectInstantiator.getObjectFromReadableRepresentation(it) as T }
}

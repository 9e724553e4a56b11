package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.Link
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Hands the links with one of the given rels to block and returns the remaining links.
 */
fun takeKeys(links: List<Link>, rels: List<String>, block: (List<Link>) -> Unit): List<Link> {
    val (taken, rest) = links.partition { rels.contains(it.rel) }
    block(taken)
    return rest
}

@JvmName("takeKeysOf")
fun List<Link>.takeKeys(rels: List<String>, block: (List<Link>) -> Unit): List<Link> = takeKeys(this, rels, block)

fun List<Link>.takeKey(rel: String, block: (List<Link>) -> Unit): List<Link> = takeKeys(this, listOf(rel), block)

/**
 * Maps every element in parallel and keeps the order of the input.
 */
suspend fun <A, B> pmap(list: List<A>, transform: suspend (A) -> B): List<B> = coroutineScope {
    list.map { async(kotlinx.coroutines.Dispatchers.Default) { transform(it) } }.awaitAll()
}

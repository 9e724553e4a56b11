/*
 * Holds one page of a paged HAL response: the elements on it, its page number, the total element
 * count, and optional Uris for the next, previous, first and last pages. Page.of builds it from a
 * representation, using a caller-supplied function to pull out the element collection and reading
 * the numbers from the "page" property map. Equality, hashing and ordering use the page number
 * alone, so pages can be sorted and deduplicated by number.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.annotation.TargetApi;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import static android.os.Build.VERSION_CODES.LOLLIPOP;

@TargetApi(LOLLIPOP)
public class Page implements Comparable<Page> {
    public final int size;
    public final int number;
    public final int totalElements;
    public final ImmutableList elements;
    public final Optional next;
    public final Optional previous;
    public final Optional first;
    public final Optional last;

    public Page(final int size, final int number, final int totalElements, final Collection elements,
                final Optional next, final Optional previous, final Optional first, final Optional last) {
        this.size = size;
        this.number = number;
        this.totalElements = totalElements;
        // Copying into an ImmutableList detaches the page from the caller's collection.
        this.elements = ImmutableList.copyOf(elements);
        this.next = next;
        this.previous = previous;
        this.first = first;
        this.last = last;
    }

    /**
     * Returns absent when the link or its href is null; otherwise returns the href parsed by
     * Uri.parse.
     */
    public static Optional linkToUri(Link link) {
        if (link == null || link.getHref() == null) {
            return Optional.absent();
        }
        return Optional.fromNullable(Uri.parse(link.getHref()));
    }

    /**
     * size is the number of elements actually returned, not a page size from the server. Example:
     * func yields 20 items and the "page" map holds number 3 and totalElements 65, giving a Page
     * with size 20, number 3 and totalElements 65. A null result from func becomes an empty list,
     * so size is 0.
     */
    public static Page of(ReadableRepresentation rep,
                          Function func) {
        Preconditions.checkNotNull(rep);
        Preconditions.checkNotNull(func);
        Collection elements = (Collection)func.apply(rep);
        if (elements == null) {
            elements = ImmutableList.of();
        }
        // The representation must carry a "page" property map with int values under "number" and
        // "totalElements".
        Map properties = (Map) rep.getProperties().get("page");
        return new Page(elements.size(),
                (int) properties.get("number"),
                (int) properties.get("totalElements"),
                elements,
                linkToUri(rep.getLinkByRel("next")),
                linkToUri(rep.getLinkByRel("previous")),
                linkToUri(rep.getLinkByRel("first")),
                linkToUri(rep.getLinkByRel("last")));
    }

    /**
     * Two pages with the same number are equal even if their elements or links differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Page)) return false;
        return (getNumber() == ((Page)obj).getNumber() ? true : false);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getNumber());
    }

    /**
     * Orders pages by ascending number, so page 2 sorts before page 5.
     */
    @Override
    public int compareTo(@NonNull Page rhs) {
        return getNumber() - rhs.getNumber();
    }

    @Override
    public String toString() {
        return "Page[ number:" + number + " size:" + size + " totalElements:" + totalElements + " ]";
    }

    /**
     * @return Page number
     */
    public int getNumber() {
        return number;
    }

    /**
     * @return Page size
     */
    public int getSize() {
        return size;
    }

    /**
     * @return Total elements
     */
    public int getTotalElements() {
        return totalElements;
    }

    /**
     * @return element ImmutableList
     */
    public ImmutableList getElements() {
        return elements;
    }

    /**
     * @return next link
     */
    public Optional getNext() {
        return next;
    }

    /**
     * @return previous link
     */
    public Optional getPrevious() {
        return previous;
    }

    /**
     * @return first link
     */
    public Optional getFirst() {
        return first;
    }

    /**
     * @return last link
     */
    public Optional getLast() {
        return last;
    }
}

/*
 * Holds one channel's programme guide as a list kept in ProgramMedia.compareTo order and a map
 * from start time to program, and works out which program is airing now. Single programs go into
 * the list through updateContent and insertProgram. addContent writes to the map at once but parks
 * the program in a sorted side list until commitBulkAdditions merges them in. The currentProgram
 * getter caches its answer, plus an index used as its search start, and the insert and removal
 * methods refresh that index through updateCurrentProgramIndex. The getter and the update, commit,
 * query and removal methods lock on programsList.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import org.joda.time.DateTime
import java.util.LinkedList
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArrayList

class ProgramContainer {

    /**
     * Keyed by start time, so a later program with the same start replaces the earlier one here;
     * removals from the list leave this map unchanged.
     */
    val programsMap: MutableMap<DateTime, ProgramMedia> = LinkedHashMap()
    /**
     * Position of the cached current program in programsList, where the getter starts its search;
     * 0 when nothing is cached.
     */
    private var currentProgramIndex = 0
    /**
     * Set by the getter to currentProgramSearchTimeStamp whenever nothing is airing, and back to
     * null once a program is found.
     */
    var currentProgramNotFoundTimeStamp: DateTime? = null
    var currentProgramSearchTimeStamp: DateTime? = null

    internal var hasNoEPGServerSide: Boolean = false

    private var mCurrentProgram: ProgramMedia? = null

    var currentProgram: ProgramMedia?
        get() {
            synchronized(programsList) {
                val now = DateTime()

                // A cached program is kept only while now lies between its start and stop;
                // otherwise the cache and index are reset so the search covers the whole list.
                if (mCurrentProgram != null) {
                    if (mCurrentProgram!!.mStartTime.isAfter(now) || mCurrentProgram!!.mStopTime.isBefore(now)) {
                        mCurrentProgram = null
                        currentProgramIndex = 0
                    }
                }

                if (mCurrentProgram == null) {
                    // Latest program that has already started, searched from the last known index
                    var techProgram: ProgramMedia? = null

                    // Keeps the last program that started before now, scanning from the cached
                    // index to the end; with 10:00–11:00 and 11:00–12:00 at 11:30, the second
                    // wins.
                    val listIterator = programsList.listIterator(currentProgramIndex)
                    listIterator.forEach {
                        if (it.mStartTime.isBefore(now)) {
                            techProgram = it
                        }
                    }

                    mCurrentProgram = techProgram
                    // but don't accept expired
                    if (mCurrentProgram != null && !mCurrentProgram!!.mStopTime.isAfter(now)) {
                        mCurrentProgram = null
                    }
                }
            }   // synchronized

            currentProgramNotFoundTimeStamp = if (mCurrentProgram == null) currentProgramSearchTimeStamp else null

            return mCurrentProgram
        }
        set(value) {
            mCurrentProgram = value
            currentProgramIndex = if (value == null) {
                0
            } else {
                programsList.indexOf(value)
            }
        }

    val programsList: MutableList<ProgramMedia> = CopyOnWriteArrayList<ProgramMedia>()
    private var bulkAdditions: MutableList<ProgramMedia> = ArrayList()

    constructor(@Suppress("UNUSED_PARAMETER") mChannelId: String)

    /**
     * Replaces the program stored under startTime, keeping its list position if it is still listed
     * and otherwise inserting it in sorted order; returns false and changes nothing when no
     * program has that start.
     */
    fun updateContent(startTime: DateTime, programMedia: ProgramMedia): Boolean {
        val oldProgram = programsMap[startTime]

        return if (oldProgram != null) {
            synchronized(programsList) {
                val index = programsList.indexOf(oldProgram)
                if (index >= 0) {
                    programsList.remove(oldProgram)
                    programsList.add(index, programMedia)
                    // important to add new one to the Map
                    programsMap[programMedia.mStartTime] = programMedia
                    // Clears the cache so the next read of currentProgram searches again and finds
                    // the new object.
                    mCurrentProgram = null
                } else {
                    // The old program is in the map but no longer in the list, for example after
                    // remove or removeRange, so the new one is placed by sort order.
                    insertProgram(programsList, programMedia, false)
                    programsMap[programMedia.mStartTime] = programMedia
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Re-finds the cached program after the list changed, falling back to 0 when nothing is cached
     * or the cached program was removed.
     */
    fun updateCurrentProgramIndex() {
        currentProgramIndex = programsList.indexOf(mCurrentProgram)
        if (currentProgramIndex < 0) {
            currentProgramIndex = 0
        }
    }

    /*
     * Insert method taking care of sorting
     */
    fun insertProgram(programs: MutableList<ProgramMedia>, program: ProgramMedia, isBulkInsert: Boolean): Boolean {

        // In both branches, isBulkInsert sorts the program into bulkAdditions by a non-bulk call
        // of this method, leaves programs unchanged and returns false.
        if (programs.isEmpty() || programs.last().compareTo(program) < 0) {
            if (isBulkInsert) {
                insertProgram(bulkAdditions, program, false)
                return false
            }
            programs.add(program)
            updateCurrentProgramIndex()
            return true
        } else {
            if (isBulkInsert) {
                insertProgram(bulkAdditions, program, false)
                return false
            }
            updateCurrentProgramIndex()
            // Walks to the first element that sorts after the new program and inserts before it:
            // into [A, C] with A < B < C, B lands at index 1.
            var index = 0
            for (it in programs) {
                if (program.compareTo(it) < 0) {
                    programs.add(index, program)
                    break
                }
                index += 1
            }
        }

        updateCurrentProgramIndex()
        return true
    }

    /**
     * hasProgramWithStartTime sees the program at once, but the list gets it only at
     * commitBulkAdditions; the result is always false, as the bulk path returns false.
     */
    fun addContent(channelContent: ProgramMedia): Boolean {
        programsMap[channelContent.mStartTime] = channelContent
        return insertProgram(programsList, channelContent, true)
    }

    fun clearBulkAdditions() {
        bulkAdditions.clear()
    }

    fun clearPrograms() {
        mCurrentProgram = null
        currentProgramIndex = 0
        synchronized(programsList) {
            programsList.clear()
            programsMap.clear()
        }
    }

    /**
     * Merges the sorted bulkAdditions into programsList in one pass and returns the midnight
     * millis of each day holding a program that starts and ends on that day; empty and lock-free
     * when nothing is pending.
     */
    fun commitBulkAdditions(): Set<Long> {
        val millisOfTodayPrograms = TreeSet<Long>()

        if (bulkAdditions.size == 0) {
            return millisOfTodayPrograms
        }

        synchronized(programsList) {
            var i = 0
            // i runs one past the end, where the reference is null and all remaining additions are
            // appended. With list [10:00, 12:00] and pending [11:00, 13:00], 11:00 goes in at i=1
            // and 13:00 is appended at i=3.
            while (i <= programsList.size && !bulkAdditions.isEmpty()) {
                val currentProgram2 = if (programsList.size > i) {
                    programsList[i]
                } else {
                    null
                }

                var j = 0
                for (program in bulkAdditions) {
                    // Counts the leading pending items whose start is not after the element at i;
                    // the first later one ends the run, which relies on bulkAdditions being
                    // sorted.
                    if (currentProgram2 == null || !program.mStartTime.isAfter(currentProgram2.mStartTime)) {
                        j++

                        if (program.mStartTime.withTimeAtStartOfDay().millis == program.mStopTime.withTimeAtStartOfDay().millis) {
                            millisOfTodayPrograms.add(program.mStartTime.withTimeAtStartOfDay().millis)
                        }
                    } else {
                        break
                    }
                }

                if (j > 0) {
                    programsList.addAll(i, bulkAdditions.subList(0, j))
                    bulkAdditions = bulkAdditions.subList(j, bulkAdditions.size)
                }
                i++
            }   // while
            bulkAdditions.clear()
        }   // synchronized

        updateCurrentProgramIndex()
        // Repeats the lookup only after a failed one; getCurrentPrograms reads currentProgram,
        // whose getter also resets the stamp.
        if (currentProgramNotFoundTimeStamp != null) {
            val upcomingPrograms = getCurrentPrograms(1)
            if (upcomingPrograms.isNotEmpty()) {
                currentProgramNotFoundTimeStamp = null
            }
        }
        return millisOfTodayPrograms
    }

    /**
     * Removes only the map entries, by each item's start time; the list is unchanged.
     */
    fun deleteListFromMap(deletedList: List<ProgramMedia>) {
        val remainingList = mutableListOf<ProgramMedia>()

        for (item in deletedList) {
            if (programsMap.remove(item.mStartTime) == null) {
                remainingList.add(item)
            }
        }
    }

    /**
     * Returns a copy of up to numPrograms items from the current program on: current at index 3 of
     * 5 with numPrograms 4 gives indexes 3 and 4. It is empty when nothing airs.
     */
    fun getCurrentPrograms(numPrograms: Int): List<ProgramMedia> {
        synchronized(programsList) {
            val currentProgram = currentProgram ?: return emptyList()
            var currentIndex = programsList.indexOf(currentProgram)
            val maxIndex = Math.min(currentIndex + numPrograms, programsList.size)
            if (currentIndex >= 0 && programsList.size >= currentIndex) {
                return programsList.subList(currentIndex, maxIndex).toList()
            }
            return emptyList()
        }
    }

    fun getNextProgram(): ProgramMedia? {
        synchronized(programsList) {
            if (programsList.size == 0) return null

            // currentProgram is read before currentProgramIndex so the getter refreshes the index
            // first; a program airing now is skipped.
            var startSearchIndex = if (currentProgram == null) currentProgramIndex else currentProgramIndex + 1
            val now = DateTime.now()
            for (program in programsList.subList(startSearchIndex, programsList.size)) {
                if (program.mStartTime.isAfter(now)) {
                    return program
                }
            }

            return null
        }
    }

    fun hasProgramWithStartTime(startTime: DateTime): Boolean {
        return programsMap.containsKey(startTime)
    }

    /**
     * Removes from the list only; the map keeps the program's start time.
     */
    fun remove(program: ProgramMedia): Boolean {
        synchronized(programsList) {
            val removed = programsList.remove(program)
            updateCurrentProgramIndex()
            return removed
        }
    }

    /**
     * Removes and returns the programs whose start lies in the half-open epoch-millis range: with
     * 1000 and 2000, a start of 1000 goes and 2000 stays. The map is unchanged.
     */
    fun removeRange(from: Long, to: Long): MutableList<ProgramMedia> {
        val rangeStartMillis = DateTime(from)
        val rangeEndMillis = DateTime(to)
        val programsInRange = LinkedList<ProgramMedia>()

        synchronized(programsList) {

            for (program in programsList) {
                if (program.mStartTime.compareTo(rangeStartMillis) >= 0 &&
                        program.mStartTime.compareTo(rangeEndMillis) < 0) {
                    programsInRange.add(program)
                }
            }

            programsList.removeAll(programsInRange)
        }

        updateCurrentProgramIndex()
        return programsInRange
    }

    companion object {
        private val LOG_TAG = ProgramContainer::class.java.simpleName
    }
}

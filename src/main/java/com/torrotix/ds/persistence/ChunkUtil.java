/*
 * Splits a list into consecutive chunks and pads the last one with nulls, so every chunk has one
 * of a few fixed sizes. chunkList copies non-random-access input into an ArrayList and hands it to
 * a Splitter. The Splitter repeatedly cuts a head off the remaining tail, with pickChunkSize
 * choosing each head's size from how many elements are left. chunkInClause allows sizes of 50,
 * 100, 200 and 400, while the single-size chunkList makes every chunk exactly chunkSize long.
 */
package com.torrotix.ds.persistence;

import com.torrotix.commons.util.Check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class ChunkUtil {

    static final int MIN_CHUNK_SIZE = 50;
    static final int MAX_CHUNK_SIZE;
    static {
        int hi = MIN_CHUNK_SIZE;
        int t;
        // Doubles from 50 while the result stays under 500, giving 100, 200 and then 400. The next
        // doubling, 800, stops the loop, so MAX_CHUNK_SIZE is 400.
        while ((t = (hi * 2)) < 500)
            hi = t;
        MAX_CHUNK_SIZE = hi;
    }

    /**
     * Chunks the input list into sublists whose sizes are the minimum chunk
     * size (50) times a power of 2, at most 400. The last sublist is padded
     * with nulls up to its chunk size.
     *
     * @param <T> Type of them.
     * @param list The input list.
     * @return The chunked input list.
     */
    public static <T> List<List<T>> chunkInClause(List<T> list) {
        return chunkList(list, MIN_CHUNK_SIZE, MAX_CHUNK_SIZE);
    }

    public static <T> List<List<T>> chunkList(List<T> list, int chunkSize) {
        return chunkList(list, chunkSize, chunkSize);
    }

    private static <T> List<List<T>> chunkList(List<T> list, int minChunkSize, int maxChunkSize) {
        // Empty input returns an empty result without reaching Splitter, so the chunk sizes are
        // not validated in that case.
        if (list.isEmpty())
            return Collections.emptyList();

        //-- Copy lists without random access so sublist access stays cheap.
        if (!(list instanceof RandomAccess))
            list = new ArrayList<>(list);

        // Chunks cut from the list are subList views of it rather than copies, except for a padded
        // last chunk.
        return new Splitter<>(minChunkSize, maxChunkSize, list).split();
    }

    private static final class Splitter<T> {

        final int minChunkSize;
        final int maxChunkSize;
        List<T> tail;

        Splitter(int minChunkSize, int maxChunkSize, List<T> list) {
            this.minChunkSize = minChunkSize;
            Check.positive(minChunkSize);
            this.maxChunkSize = maxChunkSize;
            Check.positive(maxChunkSize);
            if (maxChunkSize < minChunkSize)
                throw new IllegalArgumentException("maxChunkSize < minChunkSize");
            tail = list;
            list.getClass();
        }

        List<List<T>> split() {
            final List<List<T>> result = new ArrayList<>();
            while (!tail.isEmpty())
                result.add(splitOnce());
            return result;
        }

        List<T> splitOnce() {
            final int tailSize = tail.size();
            final int chunkSize = pickChunkSize(tailSize);

            final List<T> head;
            // With a fixed size of 50 and 120 elements, this branch cuts two 50-element heads,
            // leaving 20 for the else branch.
            if (tailSize > chunkSize) {
                //-- There are more elements than the ideal for the chunk; chunk it up.
                head = tail.subList(0, chunkSize);
                tail = tail.subList(chunkSize, tailSize);
            } else {
                if (tailSize == chunkSize) {
                    //-- Tail is exactly right size; stop splitting.
                    head = tail;
                } else {
                    //-- Tail is too small; pad it.
                    head = new ArrayList<>(chunkSize);
                    head.addAll(tail);
                    // The 20 leftover elements from that example become a 50-element chunk ending
                    // in 30 nulls.
                    pad(head, chunkSize);
                }
                // An empty tail ends the loop in split.
                tail = Collections.emptyList();
            }
            return head;
        }

        /**
         * Picks the smallest chunk size, obtained by halving the maximum
         * chunk size but not going below the minimum chunk size, that holds
         * count rounded up to a multiple of the minimum chunk size. Returns
         * the maximum chunk size if count exceeds it.
         *
         * @param count The number of elements to calculate chunk size for.
         * @return The chosen chunk size.
         */
        int pickChunkSize(int count) {
            final int minMultiple = roundUpToMinChunk(count);

            //-- Halve down from the maximum chunk size.
            int chunkSize = maxChunkSize;
            // Stops at the first halving that is at or below the rounded count. For 130 remaining
            // elements, the count rounds to 150 and the size halves 400, 200, 100; since 100 is at
            // most 150, the head is 100 and 30 elements remain. Those 30 round to 50, and the
            // halving continues down to the 50 floor.
            while (minMultiple < chunkSize && chunkSize > minChunkSize) {
                chunkSize /= 2;
            }

            return chunkSize;
        }

        void pad(List<T> list, int size) {
            while (list.size() < size)
                list.add(null);
        }

        int roundUpToMinChunk(int n) {
            // This is ceiling division. For example, 130 with a minimum of 50 gives 50 * (179 /
            // 50) = 150.
            return minChunkSize * ((n + minChunkSize - 1) / minChunkSize);
        }
    }

    private ChunkUtil() { }
}

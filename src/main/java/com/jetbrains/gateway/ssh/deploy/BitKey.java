package com.jetbrains.gateway.ssh.deploy;

import java.util.ArrayList;
import java.util.Vector;

public class BitKey implements CipherStep {
  private long state;
  private int[] shifts;
  private CipherStep next;
  private long mask;
  private long[] bits;

  private BitKey(long state) {
    this.state = state;
    shifts = shiftTable;
    bits = singleBits;
  }

  public static Object getLock() {
    return lock;
  }

  public static CipherStep create(long seed, long mask, Object attachment) {
    StepContext.require(seed > 0L);
    CipherStep step = StepContext.pair(newInstance(seed), newInstance(mask));
    if (attachment != null)
      attachments.add(attachment);
    return step;
  }

  static CipherStep getOrCreate(long seed) {
    // Bits 51..63 give a 13-bit index, from 0 to 8191. Only the sorted prefix is reused.
    int index = (int) BitKey.mixBits(seed, indexStart, 63,
        shiftTable, singleBits);
    if (index < sortedCount) {
      return (CipherStep) instances.get(index);
    }
    // Every 128th instance gets a new copy of the table. Instances made before that keep the array
    // they already hold.
    if (instances.size() % cloneInterval == 0)
      shiftTable = (int[]) shiftTable.clone();
    BitKey instance = new BitKey(seed);
    instances.add(instance);
    return instance;
  }

  private static CipherStep newInstance(long seed) {
    return new BitKey(seed);
  }

  static void resort(StepContext context) {
    sortedCount = instances.size();
    sortInstances();
    context.afterSort();
  }

  static void resetShiftTable(StepContext context) {
    sortInstances();
    shiftTable = new int[] {
        -9, -20, -44, -19, -13, -32, -30, -12,
        -19, 9, -50, -47, -2, -15, 2, -48,
        -33, 13, -24, 12, -37, 20, 19, -28,
        -8, -23, -19, 19, 15, -30, -1, 1,
        8, -5, -6, -12, 30, 32, 5, -15,
        6, -14, 24, -18, -9, 19, 44, 12,
        23, 33, -6, 28, -10, 9, 15, 14,
        6, 37, 47, 30, 50, 18, 10, 48
    };
    context.afterReset();
  }

  public void setMask(long mask) {
    this.mask = mask;
  }

  public long advance(long input) {
    // Bits are read before the state changes, so the result comes from the previous state. Steps
    // further down the chain get the same input, and their results are discarded.
    long result = extractBits(8, 55);
    state = state ^ (input ^ mask);
    if (next != null)
      next.advance(input);
    return result;
  }

  public void append(CipherStep step) {
    // Adds the step at the tail. Only the step it is called on is checked against itself.
    if (this != step)
      if (next == null)
        next = step;
      else
        next.append(step);
  }

  @Override
  public int hashCode() {
    // Low 8 bits are a subset of the 56 bits that equals compares, so equal keys hash equally.
    return (int) lowBits(8);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (other instanceof BitKey)
      return lowBits(56) == ((BitKey) other).lowBits(56);
    return false;
  }

  public boolean isNotGreaterThan(CipherStep other) {
    if (this == other)
      return true;
    if (other instanceof BitKey)
      return extractBits(56, 63)
          - ((BitKey) other).extractBits(56, 63) <= 0L;
    return true;
  }

  public int[] getShifts() {
    return shifts;
  }

  private long lowBits(int count) {
    return extractBits(0, count - 1);
  }

  /**
   * Example: start 8, end 55 returns state bits 8..55, moved down to bits 0..47.
   */
  private long extractBits(int start, int end) {
    return BitKey.mixBits(state, start, end, shifts, bits);
  }

  // Moves each set bit by its entry in the shift table, then keeps bits from..to
  private static long mixBits(long value,
                              int from,
                              int to,
                              int[] shiftsTable,
                              long[] bitTable) {

    long mixed = 0;
    for (int i = 0, n = shiftsTable.length; i < n; i++) {
      long masked = value & singleBits[i];
      int shift = shiftsTable[i];
      if (masked != 0) {
        if (shift > 0)
          masked = masked >>> shift;
        else if (shift < 0)
          masked = masked << ~shift + 1;
        mixed = mixed | masked;
      }
    }
    // Shifting left by 63 - to drops bits above "to". Shifting right by 63 - (to - from) then
    // drops bits below "from", leaving bits from..to at bit 0. Example: from 8, to 55 gives shifts
    // of 8 and 16.
    int leftShift = 64 - 1 - to;
    if (leftShift > 0)
      mixed = mixed << leftShift;
    int rightShift = 64 + from - 1 - to;
    if (rightShift > 0)
      mixed = mixed >>> rightShift;
    return mixed;
  }

  private static void sortInstances() {
    ArrayList origin = instances;
    ArrayList buffer = new ArrayList(instances);
    mergeSort(0, origin.size() - 1, origin, buffer, 0);
  }

  private static void mergeSort(int begin,
                                int end,
                                ArrayList origin,
                                ArrayList buffer,
                                int stackSize) {

    if (begin < end) {
      int mid = begin + (end - begin) / 2;
      stackSize++;
      // Recursion stops once the depth reaches 17.
      if (stackSize < maxDepth) {
        mergeSort(begin, mid, origin, buffer, stackSize);
        mergeSort(mid + 1, end, origin, buffer, stackSize);
      }
      merge(begin, mid, end, origin, buffer);
    }
  }

  private static void merge(int begin,
                            int mid,
                            int end,
                            ArrayList result,
                            ArrayList origin) {

    int leftCursor = begin;
    int rightCursor = mid + 1;
    // Copies the range into the buffer, then merges back into the list. On ties the left element
    // is taken first, so the merge is stable. Leftover right elements are already in place.
    for (int i = begin; i <= end; i++) {
      origin.set(i, result.get(i));
    }
    while (leftCursor <= mid && rightCursor <= end) {
      CipherStep step;
      if (((CipherStep) origin.get(leftCursor))
          .isNotGreaterThan((CipherStep) origin.get(rightCursor))) {
        step = (CipherStep) origin.get(leftCursor++);
      } else {
        step = (CipherStep) origin.get(rightCursor++);
      }
      result.set(begin++, step);
    }
    while (leftCursor <= mid) {
      result.set(begin++, origin.get(leftCursor++));
    }
  }

  private static long[] singleBits;
  static int[] shiftTable;
  private static ArrayList instances;
  private static Vector attachments;
  private static int sortedCount;
  private static Object lock;
  private static int indexStart = 51;
  private static int cloneInterval;
  private static int maxDepth = 17;

  static {
    cloneInterval = 128;
    singleBits = new long[64];
    long l1 = 1;
    for (int i1 = 0; i1 < 64; i1++) {
      singleBits[i1] = l1;
      l1 = l1 << 1;
    }

    lock = new Object();
    attachments = new Vector<>();
    instances = new ArrayList<>();

    initTables();

    // The initial instances all count as sorted, so getOrCreate can return any of them.
    sortedCount = instances.size();
    sortInstances();
  }
}

package com.jetbrains.gateway.ssh.deploy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The registry lives in statics shared by every test in this JVM, so each test holds whatever
 * state the others left.
 */
class KeyDerivationTest {
  // Its registry index stays in the sorted prefix under every shift table the library uses.
  private static final long INPUT = 277089476962772L;

  @Test
  void combineReturnsBitsOfARegistryStepWhoseStateMoves() {
    CipherStep step = BitKey.combine(182581835900515388L, -9007891992406548972L, null);
    step.transform(INPUT); // leaves the chosen step holding the cipher's table
    CipherStep entry = BitKey.getOrCreate(INPUT);
    long first = step.transform(INPUT);
    long next = step.transform(INPUT);
    assertTrue(first >= 0 && first < 1L << 48 && next >= 0 && next < 1L << 48);
    assertNotEquals(first, next);
    assertEquals(first, entry.transform(INPUT));

    long negative = BitKey.combine(-9012404388663848428L, 1580856930903926682L, null).transform(INPUT);
    assertTrue(negative >= 0 && negative < 1L << 48);
  }

  @Test
  void getOrCreateReusesTheSortedPrefixOnly() {
    assertSame(BitKey.getOrCreate(1L), BitKey.getOrCreate(1L)); // index 0
    assertNotSame(BitKey.getOrCreate(-1L), BitKey.getOrCreate(-1L)); // index 8191
  }

  @Test
  void bindSetsTheMaskThatEveryInputIsMixedWith() {
    BitKey key = new BitKey(7L);
    long unmasked = key.transform(0L);
    key.bind(-1L);
    assertEquals(unmasked, key.transform(0L));
    long masked = key.transform(-1L);
    assertNotEquals(unmasked, masked);
    assertEquals(masked, key.transform(-1L));
  }

  @Test
  void bitKeyChainAppendsAtTheTailAndReturnsTheHeadsResult() {
    BitKey head = new BitKey(11L);
    BitKey middle = new BitKey(22L);
    BitKey tail = new BitKey(33L);
    head.addNext(middle);
    head.addNext(tail);
    head.addNext(head);
    // With no mask, transform(0) reads a step without moving it.
    long headBits = head.transform(0L);
    long tailBits = tail.transform(0L);
    middle.transform(-1L);
    assertNotEquals(tailBits, tail.transform(0L));
    assertEquals(headBits, head.transform(-1L));
    assertEquals(tailBits, tail.transform(0L));
  }

  @Test
  void cipherChainRunsEveryStepAndReturnsTheHeadsResult() {
    ChainedCipher head = new ChainedCipher();
    head.addNext(new ChainedCipher());
    head.addNext(head);
    CipherStep entry = BitKey.getOrCreate(INPUT);
    head.transform(INPUT);
    long first = head.transform(INPUT);
    // The second step moved the shared entry back, and the head's read is the one returned.
    assertEquals(first, head.transform(INPUT));
    assertEquals(first, entry.transform(INPUT));
  }

  @Test
  void linkReturnsTheSharedInstanceThenTheStepLinkedBefore() {
    CipherStep first = new BitKey(0L);
    CipherStep second = new BitKey(-1L);
    CipherStep shared = ChainedCipher.link(first, second);
    assertInstanceOf(ChainedCipher.class, shared);
    assertSame(shared, ChainedCipher.link(new BitKey(1L), first));
    assertSame(first, ChainedCipher.link(second, new BitKey(2L)));
  }

  @Test
  void equalityAndOrderFollowTheMixedBits() {
    BitKey key = new BitKey(5L);
    int[] shifts = key.getSharedTable();
    int high = 0;
    int low = 0;
    for (int bit = 63; bit >= 0; bit--) {
      if (bit - shifts[bit] > 55)
        high = bit;
      else
        low = bit;
    }
    BitKey aboveCompared = new BitKey(5L ^ 1L << high);
    assertEquals(key, aboveCompared);
    assertEquals(key.hashCode(), aboveCompared.hashCode());
    assertNotEquals(key, new BitKey(5L ^ 1L << low));

    BitKey smallest = new BitKey(0L);
    BitKey largest = new BitKey(-1L);
    assertTrue(smallest.isBefore(largest));
    assertFalse(largest.isBefore(smallest));
    assertTrue(smallest.isBefore(new BitKey(0L)));

    new ChainedCipher(); // sorts the registry again
    CipherStep previous = BitKey.getOrCreate(seedFor(0));
    for (int index = 1; index < 3000; index++) {
      CipherStep entry = BitKey.getOrCreate(seedFor(index));
      assertTrue(previous.isBefore(entry), "registry index " + index);
      previous = entry;
    }
  }

  @Test
  void transformCopiesItsTableOnlyAfterTheResult() {
    ChainedCipher cipher = new ChainedCipher();
    CipherStep entry = BitKey.getOrCreate(1L);
    int[] shared = entry.getSharedTable();
    Arrays.fill(shared, 0);
    long result = cipher.transform(1L);
    assertNotEquals(0, shared[0]);
    Arrays.fill(shared, 0);
    entry.transform(1L);
    assertEquals(result, entry.transform(1L));
  }

  // A seed that the registry's current shift table mixes into the given index.
  private static long seedFor(int index) {
    long seed = 0L;
    for (int bit = 0; bit < 64; bit++) {
      if (((long) index << 51 >>> bit - BitKey.shiftTable[bit] & 1L) != 0)
        seed |= 1L << bit;
    }
    return seed;
  }
}

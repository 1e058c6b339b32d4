package com.jetbrains.gateway.ssh.deploy;

/**
 * One step of a key derivation chain: {@link BitKey} in the registry, {@link ChainedCipher} in front of it.
 */
public interface CipherStep {
  void addNext(CipherStep next);

  long transform(long input);

  int[] getSharedTable();

  boolean isBefore(CipherStep other);

  void bind(long value);
}

package com.jetbrains.gateway.ssh.deploy;

/**
 * The registry of {@link BitKey} steps, named for what {@link ChainedCipher} uses it as. Its static
 * members are those of {@link BitKey}.
 */
class CipherRegistry extends BitKey {
  private CipherRegistry() {
    super(0L);
  }
}

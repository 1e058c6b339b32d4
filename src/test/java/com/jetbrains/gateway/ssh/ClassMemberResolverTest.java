package com.jetbrains.gateway.ssh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClassMemberResolverTest {
  @Test
  void keysAreDerivedBeforeTheEmptyStringTableStopsTheInitializer() {
    ExceptionInInitializerError error = assertThrows(ExceptionInInitializerError.class,
        () -> Class.forName("com.jetbrains.gateway.ssh.ClassMemberResolver"));
    assertInstanceOf(StringIndexOutOfBoundsException.class, error.getCause());
  }
}

package com.jetbrains.gateway.ssh;

import com.jetbrains.gateway.ssh.deploy.BitKey;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassMemberResolver {
  private static final long seed;
  private static final String[] encryptedStrings;
  private static final String[] decryptedStrings;
  private static final Object[] resolvedObjects;
  private static final String[] memberSpecs;

  private static final Map threadCipherCache;

  static {
    
    long key;
    try {
      seed = BitKey.combine(182581835900515388L, -9007891992406548972L, null).transform(153223973358783L);
      key = 0x4a2b43fd4595L ^ seed;

      threadCipherCache = new HashMap(13);

      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i=1; i<8; i++) {
        keyBytes[i] = (byte) (key << (8*i) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

      encryptedStrings = new String[110];
      int pos = 0;

      {
        String encoded =
            "";

        int strEnd = "".length();
        int partLen = '(';
        for (int charIdx=-1;;) {
          charIdx++;
          String substr = encoded.substring(charIdx,charIdx+partLen);
          String decrypted =
              decodeModifiedUtf8(cipher.doFinal(substr.getBytes("ISO-8859-1")));
          encryptedStrings[pos++] = decrypted.intern();
          charIdx += partLen;
          if (charIdx >= strEnd) break;
          partLen = encoded.charAt(charIdx);
        }
      }

      {
        String encoded =
            "";

        int strEnd = "".length();
        int partLen = 'P';
        for (int charIdx=-1;;) {
          charIdx++;
          String substr = encoded.substring(charIdx,charIdx+partLen);
          String decrypted =
              decodeModifiedUtf8(cipher.doFinal(substr.getBytes("ISO-8859-1")));
          encryptedStrings[pos++] = decrypted.intern();
          charIdx += partLen;
          if (charIdx >= strEnd) break;
          partLen = encoded.charAt(charIdx);
        }
      }

    }
    
    catch (Throwable t) {
      throw rethrow(t);
    }
    
    decryptedStrings = new String[110];

    // member resolution cache (encoded names first, later the resolved Class/Field/Method objects)
    resolvedObjects = new Object[110];
    memberSpecs = new String[110];

    // fill the resolver tables
    initResolvedObjects(0x65721889fcd1L ^ key);
  }

  private static int indexFor(long memberKey, long seed) {
    long v = memberKey ^ ((seed << 48) | seed);
    int arrIdx = (int) (v >>> 46);
    if (memberSpecs[arrIdx] != null) return arrIdx;
    Object entry = resolvedObjects[arrIdx];

    // only encoded names still need to be decoded
    if (entry instanceof String) {
      int count;
      switch ((int) (v >>> 42 & 0x3f)) { // 6 bits
        
        
        case 0: { count = 10; break; }
        case 1: { count = 6; break; }
        case 2: { count = 28; break; }
        case 3: { count = 50; break; }
        case 4: { count = 47; break; }
        case 5: { count = 41; break; }
        case 6: { count = 33; break; }
        case 7: { count = 40; break; }
        case 8: { count = 17; break; }
        case 9: { count = 13; break; }
        case 10: { count = 0; break; }
        case 11: { count = 58; break; }
        case 12: { count = 52; break; }
        case 13: { count = 46; break; }
        case 14: { count = 39; break; }
        case 15: { count = 22; break; }
        case 16: { count = 30; break; }
        case 17: { count = 7; break; }
        case 18: { count = 14; break; }
        case 19: { count = 56; break; }
        case 20: { count = 8; break; }
        case 21: { count = 1; break; }
        case 22: { count = 31; break; }
        case 23: { count = 16; break; }
        case 24: { count = 4; break; }
        case 25: { count = 36; break; }
        case 26: { count = 29; break; }
        case 27: { count = 42; break; }
        case 28: { count = 49; break; }
        case 29: { count = 38; break; }
        case 30: { count = 26; break; }
        case 31: { count = 53; break; }
        case 32: { count = 19; break; }
        case 33: { count = 12; break; }
        case 34: { count = 18; break; }
        case 35: { count = 3; break; }
        case 36: { count = 11; break; }
        case 37: { count = 59; break; }
        case 38: { count = 35; break; }
        case 39: { count = 5; break; }
        case 40: { count = 62; break; }
        case 41: { count = 27; break; }
        
        case 42: { count = 60; break; }
        case 43: { count = 48; break; }
        case 44: { count = 54; break; }
        case 45: { count = 25; break; }
        case 46: { count = 2; break; }
        case 47: { count = 44; break; }
        case 48: { count = 20; break; }
        case 49: { count = 23; break; }
        case 50: { count = 21; break; }
        case 51: { count = 51; break; }
        case 52: { count = 61; break; }
        case 53: { count = 37; break; }
        case 54: { count = 43; break; }
        case 55: { count = 24; break; }
        case 56: { count = 34; break; }
        case 57: { count = 45; break; }
        case 58: { count = 9; break; }
        case 59: { count = 32; break; }
        case 60: { count = 15; break; }
        case 61: { count = 55; break; }
        case 62: { count = 57; break; }
        
        default: { count = 63; }
      }

      int[] encOffsets = new int[6];
      for (int i=0; i<6; i++) {
        int offs = (int) (v >>> 7*(5-i) & 0x7f) - count; // 6x7bits
        encOffsets[i] = offs < 0 ? offs + 0x80 : offs;
      }

      char[] utf16 = ((String) entry).toCharArray();
      for (int charIdx=0; charIdx<utf16.length; charIdx++) {
        int encOffs = encOffsets[charIdx % encOffsets.length];
        if (encOffs == 0) break;
        utf16[charIdx] ^= encOffs;
      }
      memberSpecs[arrIdx] = new String(utf16);
    }
    
    return arrIdx;
  }

  private static void initResolvedObjects(long xorKey) {
    long key = BitKey.combine(-9012404388663848428L, 1580856930903926682L, null).transform(277089476962772L) ^ xorKey;

    resolvedObjects[0] = decryptString(27992, 0x43c516405f773949L ^ key);
    resolvedObjects[1] = decryptString(7398, 0x51d2c6fe653c8f6L ^ key);
    resolvedObjects[2] = decryptString(32591, 0x29f00fffc7322b5cL ^ key);
    resolvedObjects[3] = decryptString(21787, 0x5574dc8fae9d8109L ^ key);

    // primitive types are stored resolved; their slot keeps the already decoded name
    resolvedObjects[4] = int.class;
    memberSpecs[4] = decryptString(12675, 0x36b7e8d500be6596L ^ key);

    resolvedObjects[5] = decryptString(10361, 0x188eaf7bdb917c6dL ^ key);

    resolvedObjects[6] = void.class;
    memberSpecs[6] = decryptString(14939, 0x7945ff73c22eee4cL ^ key);

    resolvedObjects[7] = decryptString(4411, 0x79297c757bdf452dL ^ key);
    resolvedObjects[8] = decryptString(8529, 0x3585728f5014f548L ^ key);
    resolvedObjects[9] = decryptString(27358, 0x77e4ae2a2679bec6L ^ key);

    resolvedObjects[10] = long.class;
    memberSpecs[10] = decryptString(23777, 0x199b9e4691ee08faL ^ key);

    resolvedObjects[11] = decryptString(28293, 0xba244fa9a473a9fL ^ key);
    resolvedObjects[12] = decryptString(13411, 0xb16dfca9f78607eL ^ key);
    resolvedObjects[13] = decryptString(11402, 0x6d9caa975fc57896L ^ key);

    resolvedObjects[14] = boolean.class;
    memberSpecs[14] = decryptString(9811, 0x7a9b657aa3cd724cL ^ key);

    resolvedObjects[15] = decryptString(18538, 0x6178c8122d691c74L ^ key);
    resolvedObjects[16] = decryptString(18710, 0x555ad159531c9d17L ^ key);
    resolvedObjects[17] = decryptString(7856, 0x698f053f47024ab0L ^ key);
    resolvedObjects[18] = decryptString(3780, 0xc5e71e4886e5ac7L ^ key);
    resolvedObjects[19] = decryptString(30121, 0x24c8c978cf3b21abL ^ key);
    resolvedObjects[20] = decryptString(17721, 0x5b2bc44659c2113cL ^ key);
    resolvedObjects[21] = decryptString(31482, 0x6774aec7dbf22efeL ^ key);
    resolvedObjects[22] = decryptString(21353, 0x7c3497f02b5d876eL ^ key);
    resolvedObjects[23] = decryptString(6866, 0x4eee9c693f5b4ed4L ^ key);
    resolvedObjects[24] = decryptString(26347, 0x5e79bf90d3a032e2L ^ key);
    resolvedObjects[25] = decryptString(11284, 0x68e2ab8322e781cL ^ key);
    resolvedObjects[26] = decryptString(16187, 0x6b64db62c956eb30L ^ key);
    resolvedObjects[27] = decryptString(23311, 0x5a9d296d6a690f05L ^ key);
    resolvedObjects[28] = decryptString(15120, 0x7ec828ecd2366f1dL ^ key);
    resolvedObjects[29] = decryptString(15931, 0xdc2bc46aef06a37L ^ key);
    resolvedObjects[30] = decryptString(24622, 0x47c34410d675b421L ^ key);
    resolvedObjects[31] = decryptString(3994, 0x29f1f20f4d37db94L ^ key);
    resolvedObjects[32] = decryptString(26925, 0x54ab4685cee43d1cL ^ key);
    resolvedObjects[33] = decryptString(22810, 0x4d2a1e0529f60d2aL ^ key);
    resolvedObjects[34] = decryptString(6363, 0x2c98eea9a79fcce8L ^ key);
    resolvedObjects[35] = decryptString(18588, 0xbcb2aa0556c1caeL ^ key);
    resolvedObjects[36] = decryptString(11607, 0x77919fbb2c9d7962L ^ key);
    resolvedObjects[37] = decryptString(9830, 0x1797e2b3107a7252L ^ key);
    resolvedObjects[38] = decryptString(13061, 0x24fa447194966732L ^ key);
    resolvedObjects[39] = decryptString(4363, 0xf44d2f80aa9453dL ^ key);
    resolvedObjects[40] = decryptString(28120, 0x1bc74ee81f82b9e1L ^ key);
    resolvedObjects[41] = decryptString(8117, 0x6c5cf5f3db0bcb8dL ^ key);
    resolvedObjects[42] = decryptString(4160, 0x4f4b2b039b3b447bL ^ key);
    resolvedObjects[43] = decryptString(6473, 0x6be3703669ebcd73L ^ key);
    resolvedObjects[44] = decryptString(506, 0x67407d1813ac55c7L ^ key);
    resolvedObjects[45] = decryptString(4165, 0x5b130f0cb7f84479L ^ key);
    resolvedObjects[46] = decryptString(14161, 0x3c4a450fca54e36eL ^ key);
    resolvedObjects[47] = decryptString(16139, 0x308eef7cb96e6b35L ^ key);
    resolvedObjects[48] = decryptString(20001, 0x56ebceb6af9a00L ^ key);
    resolvedObjects[49] = decryptString(24465, 0x30e8caae99f28bb1L ^ key);
    resolvedObjects[50] = decryptString(26858, 0x72a44e1acbcfbcc9L ^ key);
    resolvedObjects[51] = decryptString(24558, 0x2b2412b4a3ef0bccL ^ key);
    resolvedObjects[52] = decryptString(30100, 0x324859c3aa7a21b1L ^ key);
    resolvedObjects[53] = decryptString(7809, 0x1882e8aee56f4aa5L ^ key);
    resolvedObjects[54] = decryptString(2384, 0x42a8de4011335d77L ^ key);
    resolvedObjects[55] = decryptString(19522, 0xe02b64e31651864L ^ key);
    resolvedObjects[56] = decryptString(16955, 0x4fe293a692149612L ^ key);
    resolvedObjects[57] = decryptString(12729, 0x326aac591346591L ^ key);
    resolvedObjects[58] = decryptString(5347, 0xc60dff64da340c8L ^ key);
    resolvedObjects[59] = decryptString(11922, 0x409a3300a66efab8L ^ key);
    resolvedObjects[60] = decryptString(30498, 0x3d6a59ddf3f2a30fL ^ key);
    resolvedObjects[61] = decryptString(12396, 0x73838f55ab5d6440L ^ key);
    resolvedObjects[62] = decryptString(1192, 0x44e11ec2af805087L ^ key);
    resolvedObjects[63] = decryptString(184, 0x39d3986dc4f5496L ^ key);
    resolvedObjects[64] = decryptString(4269, 0x3f6941429bedc4fcL ^ key);
    resolvedObjects[65] = decryptString(23644, 0x1810db257392080cL ^ key);
    resolvedObjects[66] = decryptString(20435, 0x66576d02844f1b80L ^ key);
    resolvedObjects[67] = decryptString(20636, 0x211e975f1a5b04ceL ^ key);
    resolvedObjects[68] = decryptString(6945, 0x54b18ee75a484f74L ^ key);
    resolvedObjects[69] = decryptString(2955, 0xc94442007d85fdfL ^ key);
    resolvedObjects[70] = decryptString(30189, 0x8eeedaba4cf21baL ^ key);
    resolvedObjects[71] = decryptString(1180, 0x447e8b960dc5d0caL ^ key);
    resolvedObjects[72] = decryptString(8505, 0x7e81c6d30195f560L ^ key);
    resolvedObjects[73] = decryptString(29886, 0x1806341b6c1720e6L ^ key);
    resolvedObjects[74] = decryptString(27142, 0x29485d075db93e5dL ^ key);
    resolvedObjects[75] = decryptString(18212, 0x4dab8278966e137eL ^ key);
    resolvedObjects[76] = decryptString(22862, 0x6a5932c471fd8d13L ^ key);
    resolvedObjects[77] = decryptString(15512, 0x4da8f78ecd9968c4L ^ key);
    resolvedObjects[78] = decryptString(15895, 0x1be3a9763a426a48L ^ key);
    resolvedObjects[79] = decryptString(9558, 0x7edd31573a6a7108L ^ key);
    resolvedObjects[80] = decryptString(22253, 0x75a627edcf2902acL ^ key);
    resolvedObjects[81] = decryptString(12087, 0x1dc807551df6fb77L ^ key);
    resolvedObjects[82] = decryptString(6189, 0x5b77b72fe607cc6eL ^ key);
    resolvedObjects[83] = decryptString(21282, 0x438d304f9f358760L ^ key);
    resolvedObjects[84] = decryptString(11333, 0x7c1db4b599cd7800L ^ key);
    resolvedObjects[85] = decryptString(20904, 0x1c34237974a105ecL ^ key);
    resolvedObjects[86] = decryptString(18899, 0x42d528fddc0e9d94L ^ key);
    resolvedObjects[87] = decryptString(7365, 0x313aefeee784883L ^ key);
    resolvedObjects[88] = decryptString(3581, 0x4e29447ef0a859b4L ^ key);
    resolvedObjects[89] = decryptString(9130, 0x10317ee2ca8777e2L ^ key);
    resolvedObjects[90] = decryptString(1404, 0x5991410242dd5137L ^ key);
    resolvedObjects[91] = decryptString(1085, 0x78ebc5493c385077L ^ key);
    resolvedObjects[92] = decryptString(14018, 0xd76585bbebce28fL ^ key);
    resolvedObjects[93] = decryptString(30378, 0x432c00202dfa22e6L ^ key);
    resolvedObjects[94] = decryptString(6010, 0x25568b78e9164335L ^ key);
    resolvedObjects[95] = decryptString(21497, 0x6846a01e93d607b7L ^ key);
    resolvedObjects[96] = decryptString(10366, 0x2562cd94d4cfc0fL ^ key);
    resolvedObjects[97] = decryptString(29142, 0x79294f2df37b25a6L ^ key);
    resolvedObjects[98] = decryptString(31767, 0x7056556b4812a864L ^ key);
    resolvedObjects[99] = decryptString(13307, 0x302f642ef869e789L ^ key);
    resolvedObjects[100] = decryptString(7330, 0x4539f0b8a29348d7L ^ key);
    resolvedObjects[101] = decryptString(31393, 0x788f0227dd12ed5L ^ key);
    resolvedObjects[102] = decryptString(30396, 0x27fb2d80271822cbL ^ key);
    resolvedObjects[103] = decryptString(31353, 0x492752af6a4c2e0fL ^ key);
    resolvedObjects[104] = decryptString(8348, 0x54393ab060b274e5L ^ key);
    resolvedObjects[105] = decryptString(8027, 0x1c4d9b04917dcb23L ^ key);
    resolvedObjects[106] = decryptString(21968, 0x5d959db3593c01abL ^ key);
    resolvedObjects[107] = decryptString(22246, 0xcbe9821cd32029cL ^ key);
    resolvedObjects[108] = decryptString(18401, 0x5d2daf2d3e97939cL ^ key);
    resolvedObjects[109] = decryptString(21449, 0x79be357b84f587b5L ^ key);
  }

  private static Class loadClass(long memberKey, long seed) {
    int i = indexFor(memberKey, seed);
    Object obj = resolvedObjects[i];
    try {
      if (obj instanceof String) {
        Class cls = Class.forName(memberSpecs[i]);
        resolvedObjects[i] = cls;
        return cls;
      }
    }
    catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) obj;
  }

  private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {
    for (Field field : cls.getDeclaredFields()) {
      if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
    }
    return null;
  }

  private static Field findFieldInHierarchy(Class cls, String fieldName, Class fieldType) {
    Field field = findDeclaredField(cls, fieldName, fieldType);
    if (field != null) return field;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i=0; i<interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
        if (field != null) return field;
      }
    }
    return null;
  }

  public static Field resolveField(long memberKey, long seed) {
    int i = indexFor(memberKey, seed);
    Object obj = resolvedObjects[i];
    if (obj instanceof String) {

      String spec = memberSpecs[i];

      // extract owner class key and load class
      int start = 0;
      int end = spec.indexOf(8);
      Class cls = loadClass(Long.parseLong(spec.substring(start, end), 36), 0L);

      // extract field name
      start = end+1;
      end = spec.indexOf(8, start);
      String name = spec.substring(start, end);

      // extract type key and load class
      start = end+1;
      Class type = loadClass(Long.parseLong(spec.substring(start), 36), 0L);

      // find field (walk through class hierarchy if necessary)
      Class current = cls;
      for (;;) {
        Field field = findDeclaredField(current, name, type);
        if (field != null) {
          resolvedObjects[i] = field;
          return field;
        }
        Class[] interfaces = current.getInterfaces();
        if (interfaces != null) {
          for (int j=0; j<interfaces.length; j++) {
            field = findFieldInHierarchy(interfaces[j], name, type);
            if (field != null) {
              resolvedObjects[i] = field;
              return field;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          StringBuffer s = new StringBuffer();
          s.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
          throw new RuntimeException(s.toString());
        }
        current = current.getSuperclass();
        if (current == null) {
          current = loadClass(915094262131191L,0L);
        }
      }
    } else {
      return (Field) obj;
    }
  }

  private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int numParams, Class[] paramTypes) {
    for (Method method : cls.getDeclaredMethods()) {
      if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
        Class[] methodParams = method.getParameterTypes();
        if (methodParams.length == numParams) {
          int j = 0;
          for (;;) {
            if (j >= numParams) return method;
            if (methodParams[j] != paramTypes[j]) break;
            ++j;
          }
        }
      }
    }
    return null;
  }

  private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType, int numParams, Class[] paramTypes) {
    Method method = findDeclaredMethod(cls, methodName, returnType, numParams, paramTypes);
    if (method != null) return method;
    Class[] interfaces = cls.getInterfaces();
    if (interfaces != null) {
      for (int i=0; i<interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], methodName, returnType, numParams, paramTypes);
        if (method != null) return method;
      }
    }
    return null;
  }

  public static Method resolveMethod(long memberKey, long seed) {
    
    int i = indexFor(memberKey,seed);
    Object obj = resolvedObjects[i];
    if (obj instanceof String) {
      Method method=null;

      // entries are separated by '\b': owner class key, method name, parameter type keys, return type key
      String spec = memberSpecs[i];

      int start = 0;
      int end = spec.indexOf(8);
      Class cls = loadClass(Long.parseLong(spec.substring(start,end), 36), 0L);

      // extract method name
      start = end+1;
      end = spec.indexOf(8, start);
      String name = spec.substring(start, end);

      // count the type entries (so we can create the parameter type array)
      int numParams=-1;
      start=end;
      do { ++numParams; ++start; } while ((start=spec.indexOf(8,start)) > -1);

      // extract parameter types
      Class[] paramTypes = new Class[numParams-1]; // the last entry is the return type
      Class type=null;
      for (int j=0,typeStart=end+1;j<numParams;j++,typeStart=start+1) {
        start = spec.indexOf(8,typeStart);
        type = loadClass(Long.parseLong(spec.substring(typeStart,start), 36), 0L);
        if (j<numParams-1) paramTypes[j] = type;
      }

      // find method in the class and its superclasses
      Class current = cls;
      for (;;) {
        if ((method = findDeclaredMethod(current, name, type, numParams-1, paramTypes)) != null) {
          resolvedObjects[i] = method;
          return method;
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();

        if (current == null) { loadClass(915094262131191L,0L); break; }
      }
      // then in the interfaces of the class and its superclasses
      current = cls;
      for (;;) {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null) {
          for (int j=0; j<interfaces.length; j++) {
            method = findMethodInHierarchy(interfaces[j], name, type, numParams-1, paramTypes);
            if (method != null) {
              resolvedObjects[i] = method;
              return method;
            }
          }
        }
        if (current.getName().equals("java.lang.Object")) break;
        current = current.getSuperclass();
        if (current == null) current = loadClass(915094262131191L,0L);
      }
      StringBuffer s = new StringBuffer();
      s.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name).append('(');
      int j=0;
      while (j < numParams-1) {
        s.append(paramTypes[j].getName());
        if (++j < numParams-1) s.append(", ");
      }
      s.append(')');
      throw new RuntimeException(s.toString());
    } else {
      return (Method) obj;
    }
  }

  // argument array builders
  public static Object[] noArgs() { return new Object[0]; }
  public static Object[] argsOfTwo(Object first, Object second) { return new Object[]{first,second}; }
  public static Object[] argsOfOne(Object value) { return new Object[]{value}; }
  public static Object[] boolArgs(boolean value) { return new Object[]{value}; }
  public static Object[] intArgs(int value) { return new Object[]{value}; }
  public static Object[] mixedArgs(Object first, int second, Object third, int fourth, int fifth) { return new Object[]{first,second,third,fourth,fifth}; }

  private static String decodeModifiedUtf8(byte[] b) {
    int n=0,sl = b.length;
    char[] c = new char[sl];
    int c2;
    for (int i=0;i<sl;i++) {
      if ((c2=0xff&b[i]) < 192) { c[n++] = (char)c2; continue; }
      else if (c2 < 224) { c[n++] = (char)((c2&0x1f)<<6 | (b[++i]&0x3f)); continue; }
      else if (i<sl-2) {
        c[n++] = (char)((c2&0x0f)<<12 | (b[++i]&0x3f)<<6 | (b[++i]&0x3f));
      }
    }
    return new String(c,0,n);
  }

  private static String decryptString(int index, long keyBits) {
    try {
      int pos = (int) (0x391c ^ (index ^ (keyBits & 0x7fff)));
      if (decryptedStrings[pos] == null) {

        Object[] objects;
        try {
          long id = Thread.currentThread().getId();
          objects = (Object[]) threadCipherCache.get(id);
          if (objects == null) {
            objects = new Object[3];
            objects[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            objects[1] = SecretKeyFactory.getInstance("DES");
            objects[2] = new IvParameterSpec(new byte[8]);
            threadCipherCache.put(id, objects);
          }
        }
        catch (Exception e) { throw new RuntimeException("com/jetbrains/gateway/ssh/p",e); }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (keyBits >>> 56);
        for (int i=1; i<8; i++) {
          keyBytes[i] = (byte) (keyBits << (8*i) >>> 56);
        }
        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);

        SecretKey key = ((SecretKeyFactory) objects[1]).generateSecret(desKeySpec);
        ((Cipher) objects[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) objects[2]);

        byte[] str = encryptedStrings[pos].getBytes("ISO-8859-1");
        decryptedStrings[pos] = decodeModifiedUtf8(((Cipher) objects[0]).doFinal(str));
      }
      return decryptedStrings[pos];
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }
  // it's a trick to rethrow checked exception as-is, without wrapping
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}

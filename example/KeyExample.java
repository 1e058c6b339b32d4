import com.jetbrains.gateway.ssh.deploy.BitKey;
import com.jetbrains.gateway.ssh.deploy.ChainedCipher;
import com.jetbrains.gateway.ssh.deploy.CipherStep;

/**
 * Derives two keys and runs a chain of two steps. After the build:
 * java -cp target/classes example/KeyExample.java
 */
public class KeyExample {
  public static void main(String[] args) {
    long first = BitKey.combine(182581835900515388L, -9007891992406548972L, null).transform(153223973358783L);
    long second = BitKey.combine(-9012404388663848428L, 1580856930903926682L, null).transform(277089476962772L);
    System.out.println("key from a positive seed: " + first);
    System.out.println("key from a negative seed: " + second);

    CipherStep chain = new ChainedCipher();
    chain.addNext(new ChainedCipher());
    System.out.println("chain of two steps: " + chain.transform(first));
  }
}

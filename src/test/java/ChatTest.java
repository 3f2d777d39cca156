/*
 * Drives the chat programs end to end: each test starts child JVMs through start, writes lines to
 * them with type, and waits with waitFor, which polls the text that a daemon thread keeps
 * appending from each child's merged output. The helpers build on one another: server and client
 * answer the port prompt, and chat adds a server with two clients. Every started program is
 * recorded in programs, so endAll can kill it after each test, including a test that failed
 * partway.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs Server and Client each in its own JVM, typing at their standard input and reading their output.
class ChatTest
{
  /**
   * Filled by start; JUnit makes a new instance per test by default, so this list holds only the
   * current test's programs.
   */
  private final List<Program> programs = new ArrayList<>();

  @AfterEach
  void endAll()
  {
    // A forcible kill stops programs still blocked on standard input or a socket, so they do not
    // outlive the test.
    for (Program p : programs)
      p.process.destroyForcibly();
  }

  @Test
  void serverListensOnTypedPortAndQuitAtPortPromptEndsEitherProgram() throws Exception
  {
    int port = freePort();
    server(port);

    // The port prompt is answered with quit instead of a number, so each program must exit with
    // status 0 before connecting anywhere.
    for (Program p : List.of(start("Server"), start("Client", "Alice")))
    {
      p.waitFor("to end the program: ");
      p.type("quit");
      assertEquals(0, p.exitCode());
    }
  }

  @Test
  void lineTypedAtOneClientIsPrintedByServerAndRelayedToTheOthersOnly() throws Exception
  {
    Program[] chat = chat(freePort());
    chat[1].type("hello");
    chat[0].waitFor("Input from Alice:  hello");
    chat[2].waitFor("Message Received: Input from Alice:  hello");

    chat[2].type("welcome");
    chat[1].waitFor("Message Received: Input from Bob:  welcome");
    // Alice's own line must not come back to her; only the other clients receive it.
    assertFalse(chat[1].output().contains("Input from Alice"), chat[1].output());
  }

  @Test
  void linesPastedAtTwoClientsAtOnceAllReachAThird() throws Exception
  {
    int port = freePort();
    Program[] chat = chat(port);
    Program carol = client("Carol", port);
    carol.type("joined");
    chat[0].waitFor("Input from Carol:  joined");

    // Alice's and Bob's ClientThreads both write to Carol's stream.
    String lines = IntStream.rangeClosed(1, 300).mapToObj(String::valueOf).collect(Collectors.joining("\n"));
    // type adds the final newline, so each client gets all 300 lines in one write.
    chat[1].type(lines);
    chat[2].type(lines);
    carol.waitFor("Input from Alice:  300");
    carol.waitFor("Input from Bob:  300");
    // Splitting yields one more piece than there are markers, so 600 means 300 lines each from
    // Alice and Bob, and Carol's own line is not relayed back to her.
    assertEquals(600, carol.output().split("Message Received: ").length - 1, carol.output());
  }

  @Test
  void quitAtClientEndsThatClientWhileServerGoesOn() throws Exception
  {
    Program[] chat = chat(freePort());
    chat[2].type("quit");
    chat[2].waitFor("Message Received: Bye");
    chat[2].waitFor("Server connection closed");
    assertEquals(0, chat[2].exitCode());
    // Once the relayed form is removed, another Bye must remain, printed by the client itself.
    assertTrue(chat[2].output().replace("Message Received: Bye", "").contains("Bye"), chat[2].output());

    chat[1].type("still here");
    chat[0].waitFor("Input from Alice:  still here");
  }

  @Test
  void quitAtServerTellsEveryClientAndShutsDown() throws Exception
  {
    Program[] chat = chat(freePort());
    chat[0].type("quit");
    chat[0].waitFor("Shutting Down Server");
    for (int i = 1; i < chat.length; i++)
    {
      chat[i].waitFor("Message Received: quit");
      chat[i].waitFor("The Server has unexpectedly shut down");
      chat[i].waitFor("Hit 'Enter' to terminate the program...");
      // An empty line answers the Enter prompt; exitCode here only checks that the client ends,
      // and its value is ignored.
      chat[i].type("");
      chat[i].exitCode();
    }
    chat[0].exitCode();
  }

  @Test
  void clientReportsMissingNameAndUnreachableServer() throws Exception
  {
    // With no name argument, the client prints usage instead of a port prompt.
    start("Client").waitFor("You must enter a client name i.e. java Client Name");

    // freePort's socket has been closed, so normally nothing listens on that port.
    Program client = client("Alice", freePort());
    client.waitFor("Unable to connect to Server");
    client.exitCode();
  }

  // A server with Alice and Bob connected; Bob's line reaching Alice shows both have joined.
  private Program[] chat(int port) throws Exception
  {
    Program server = server(port);
    Program alice = client("Alice", port);
    Program bob = client("Bob", port);
    bob.type("hi");
    server.waitFor("Input from Bob:  hi");
    alice.waitFor("Message Received: Input from Bob:  hi");
    return new Program[] {server, alice, bob};
  }

  private Program server(int port) throws Exception
  {
    Program server = start("Server");
    server.waitFor("to end the program: ");
    server.type(String.valueOf(port));
    server.waitFor("Server listening at ");
    // The text printed between these two parts is not checked.
    server.waitFor(" on port " + port);
    return server;
  }

  private Program client(String name, int port) throws Exception
  {
    Program client = start("Client", name);
    client.waitFor("to end the program: ");
    client.type(String.valueOf(port));
    return client;
  }

  private Program start(String... args) throws IOException
  {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(List.of(args));
    // Merging stderr into stdout lets waitFor and failure messages also show errors from the
    // child.
    Program p = new Program(new ProcessBuilder(command).redirectErrorStream(true).start());
    programs.add(p);
    return p;
  }

  private static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  // One started program: its output is gathered as it comes, and its standard input stays open.
  private static final class Program
  {
    final Process process;
    /**
     * StringBuffer is synchronized, because the gather thread appends while the test thread reads.
     */
    private final StringBuffer out = new StringBuffer();

    Program(Process process)
    {
      this.process = process;
      Thread gather = new Thread(() -> {
        try (InputStream in = process.getInputStream())
        {
          // Each byte is cast to a char; the loop ends at end of stream once the process closes
          // its output.
          for (int c; (c = in.read()) != -1; )
            out.append((char) c);
        }
        catch (IOException e)
        {
        }
      });
      // Daemon, so a reader blocked on read cannot keep the test JVM alive.
      gather.setDaemon(true);
      gather.start();
    }

    String output()
    {
      return out.toString();
    }

    void type(String line) throws IOException
    {
      // The stream to the child may be buffered, so without flush the line might never reach the
      // program.
      process.getOutputStream().write((line + "\n").getBytes());
      process.getOutputStream().flush();
    }

    void waitFor(String text) throws InterruptedException
    {
      // Polls every 20 ms for up to 5 seconds, searching the whole output each time, since text
      // can arrive split across reads.
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
      while (!output().contains(text))
      {
        if (System.nanoTime() > end)
          fail("no \"" + text + "\" in:\n" + output());
        Thread.sleep(20);
      }
    }

    int exitCode() throws InterruptedException
    {
      // exitValue throws while the process still runs, so a timeout fails the test first.
      if (!process.waitFor(10, TimeUnit.SECONDS))
        fail("still running:\n" + output());
      return process.exitValue();
    }
  }
}

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Server implements Runnable
{
  private BufferedReader reader;
  private ThreadGroup group;
  private Thread keyboardreader;

  /**
   * true means running. Cleared only by the quit watcher in run().
   */
  public static volatile boolean brunning = true;   //If the server should be up or down

  public Server() throws Exception
  {     
    System.out.print("Enter in the server port or \"quit\" to end the program: ");
    reader = new BufferedReader(new InputStreamReader(System.in));
  }

  //wait for keyboard input from the user.
  public void KeyBoardInput() throws IOException
  {
    String in = reader.readLine();

    //Check if user wants to quit (dont start up the server)
    if(in.equals("quit"))
	System.exit(0);
    
    //Create the SocketServer and listen to the port the user specified.
    ServerSocket sock = new ServerSocket(Integer.parseInt(in));
    System.out.println("Server listening at "+InetAddress.getLocalHost()+" on port "+sock.getLocalPort()); 

    //Start a thread that will watch for the user to end the server. 
    new Thread(this).start();  

    //Set up the ThreadGroup that will hold the clients
    group = new ThreadGroup("Client Thread Group");

    //loop accepting clients
    while (brunning)  //While the server is up.
    {
	try
	{
	    // The 2-second timeout lets the loop recheck brunning, so shutdown takes effect within about
	    // 2 seconds of "quit".
	    sock.setSoTimeout(2000);   //Time out on 2 seconds so the loop can stop if the user wants to quit
	    Socket s = sock.accept();  //A client connected
	    // The ClientThread starts itself and joins the group, so no reference needs to be kept
	    // here.
	    new ClientThread(group,s);  //make a new thread to process requests from the new client
	}
	catch (SocketTimeoutException t)
	{
	}
    }

    // Closing the listener leaves the accepted client sockets open; the ClientThreads close their
    // own streams.
    sock.close();  //End the server socket. The connections are handled by the ClientThreads. 
  }

  public static void main(String [] arg)
  {
    try
    {
	Server server = new Server();
	server.KeyBoardInput();
    }
    catch(Exception e)
    {
	e.printStackTrace();
    }
  }

  //Watches for the user to input the quit message, and will cleanly iterate though the ClientThreads
  //and issue the quit message to them, telling them the server is shutting down. 
  public void run()
  {
    try
    {
	while(true)    //Infinite Loop to Wait for quit input.
	{   
	    if (!brunning)  //The server has already been shut down
		break;
	    
	    String s = reader.readLine();
	    
	    if (s.equals("quit"))
	    {
		//user wants to end the server
		System.out.println("Shutting Down Server");
		// Also stops the ClientThread read loops once their current read returns.
		brunning = false;  //end the loop to accept new clients
		
		//Enumerate all the clients
		Thread[] clients = new Thread[group.activeCount()];
		int count = group.enumerate(clients);
		
		//Tell each client that the server is quiting 
		for (int i = 0; i< count; i++)
		{
		    System.out.println(group.activeCount());
		    //End each thread after it has sent the quit message back
		    try
		    {
			((ClientThread)clients[i]).close();    //each client is in a ClientThread object
		    }
		    catch(Exception e)  //a client that fails to take it does not stop the others
		    {
			e.printStackTrace();
		    }
		}
		
		break;   //The server was shut down through user input
	    }
	}		
    }
    catch(Exception e)
    {
	e.printStackTrace();
    }
  }
}

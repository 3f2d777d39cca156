import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client extends Thread
{
  private BufferedReader reader;
  private ObjectOutputStream objectout;
  private ObjectInputStream objectin;
  private Socket sock;
  private String name;
  private volatile boolean bquit = false;

  public Client(String name) throws Exception
  {
    System.out.print("Enter in the server port or \"quit\" to end the program: ");
    reader = new BufferedReader(new InputStreamReader(System.in));

    this.name = name;
  }

  //wait for keyboard input from the user.
  public void KeyBoardInput() throws Exception
  {
    int port = 0;

    String in = reader.readLine();

    if(in.equals("quit"))
	System.exit(0);
    else
	port = Integer.parseInt(in);  //The user entered a port value

    sock = new Socket();  //create the client side socket

    try
	{
	// The server is always looked up on this machine; the connect gives up after 2000 ms and the
	// method returns without starting the reader thread.
	sock.connect(new InetSocketAddress(InetAddress.getLocalHost(), port), 2000);  //attempt to connect to the server
	}
    catch(Exception e)  //Wont get to server.
	{
	System.out.println("Unable to connect to Server");
	
	return;  //end the program
	}

    // Building the output stream writes the serialization header that the server's
    // ObjectInputStream constructor is blocked waiting for. The name goes first because the server
    // treats the first "Name = " message as the client name.
    objectout = new ObjectOutputStream(sock.getOutputStream());  //send your name to the server
    objectout.writeObject("Name = " + name);

    // Started only after sock and objectout are set, because run() reads from sock and replies
    // through objectout.
    start();  //start the thread to accept server response

    //This loop takes user input and sends it to the server.
    //When quit is entered, a message is sent to the server, then the program will end. 
    while(!bquit)
    {	
	// After the server sends "quit", this call is still blocked. The loop sees bquit only once the
	// user presses Enter.
	String s = reader.readLine();
	
	if (s.equals("quit"))
	{
	    //send the quit message to the server and end the program
	    synchronized(objectout)  //run() writes to this stream too
	    {
		objectout.writeObject(s); 
	    }
	    break;
	}
	else if (!bquit)  //the Enter that ends the program after the server's quit is not sent
	    synchronized(objectout)
	    {
		objectout.writeObject(s);  //send the real message.
	    }
    }
	
    System.out.println("Bye");  //end of the program
  }

  public static void main(String[] args)
  {
    if (args.length == 1)  //make sure the user put in their name.
    {
	    try
	    {
		Client client = new Client(args[0]);  //create client and wait for user input
		client.KeyBoardInput();
	    }
	    catch(Exception e)
	    {
            System.out.println("go");
		e.printStackTrace();
	    }
    }
    else
	    System.out.println("You must enter a client name i.e. java Client Name");
  }

  //Thread that will receive and display server responses to the client.
  public void run()
  {
    try
    {
	objectin = new ObjectInputStream(sock.getInputStream());
	// Only java.lang.String may be deserialized; any other class in the stream is rejected and
	// ends the thread through the catch.
	objectin.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));

        //start infinite loop
	while(true)  
	{
	    Object o = objectin.readObject();  //server response
	    
	    if(o instanceof String)  //Only String messages are displayed.
	    {
		System.out.println("Message Received: "+o);

		if (((String)o).equals("quit"))  
		{
		    //Server has shutdown. Tell the user and do cleanup.
		    synchronized(objectout)
		    {
			objectout.writeObject("quit");  //send out the message to the server
		    }
		    System.out.println("The Server has unexpectedly shut down");  
		    System.out.println("Hit 'Enter' to terminate the program...");
		    // Written by this thread and read by the input loop in KeyBoardInput.
		    bquit = true;  //stop the input loop
		    reader.close();   //close the BufferedReader
		    break;  //end the run() so the thread stops
		    
		}
		else  if (((String)o).equals("Bye"))
		{
		    //The server connection has closed, just cleanup.
		    reader.close();  
		    System.out.println("Server connection closed");
		    break;
		}
	    }
	    else
		synchronized(objectout)
		{
		    objectout.writeObject("You must send String information");
		}
	 }

	    System.out.println("Closed");  //Tell the user the program has ended.
      }
      catch(Exception e)
      {
	    e.printStackTrace();
      }
    }
}

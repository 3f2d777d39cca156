import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

class ClientThread extends Thread
{
  private Socket sock;
  private ObjectOutputStream objectout;
  private ObjectInputStream objectin;
  private String name;
  private boolean bname = false;  //did the user enter their name yet?

  public ClientThread(ThreadGroup tg, Socket sock) 
  { 
    // The empty name is replaced by the client name once the name message arrives. The group lets
    // Server and other ClientThreads enumerate every connected client.
    super(tg, ""); //create the thread 
     try
      {
	  this.sock = sock;
	  // The output stream is created before the input stream, because the ObjectInputStream
	  // constructor blocks until the peer's header arrives.
	  objectout = new ObjectOutputStream(sock.getOutputStream());  //send out to the client
	  objectin = new ObjectInputStream(sock.getInputStream());  //get input from the client
	  objectin.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
	  start();  //start the thread for this client
      }
      catch(Exception e)
      {
	  e.printStackTrace();
      }
  }

  public void close() throws Exception  
  {  
    // The client answers with "quit", which run() answers with "Bye" before closing the streams.
    synchronized(objectout)  //other ClientThreads write to this stream too
    {
	objectout.writeObject("quit");
    }
  }

  public void run()
  {
    try
    {
	    // Server.brunning is true while the server is up.
	    while (Server.brunning)  //While the server is on.
	    {	
		Object o = objectin.readObject();  //Client is sending Server an Object

		if (o instanceof String)
		{
		    if (((String)o).equals("quit"))
		    {
			//end the thread in total and all of the streams
			synchronized(objectout)
			{
			    objectout.writeObject("Bye");
			    objectout.close();
			    objectin.close();
			}
			break;
		    }
		    else
		    {     
			if(!bname)
			{   
			    //this is the client's first message to the server, or its name
			    if (((String)o).substring(0,4).equals("Name"))  
			    {
				// Skips the 7-character prefix "Name = ", so "Name = Bob" gives "Bob".
				name = ((String)o).substring(7); //get the name
				setName(name);  //set the name of the thread to the name of the client
				bname = true;
			    }
			}
			else
			{
			    //Print out the client's message on the server.
			    System.out.println("Input from " + name + ":  " + o);
			    
			    //Enumerate clients
			    ClientThread ctarray[] = new ClientThread[getThreadGroup().activeCount()];
			    // The array is sized from an estimate, and enumerate fills only as many slots as
			    // fit. Matching is by thread name, so clients sharing the sender's name are
			    // skipped too.
			    int count = getThreadGroup().enumerate(ctarray);
			    
			    //Display the response to all clients (except current one)
			    for (int i = 0; i< count; i++)
			    {
				//Dont send the message to the same client
				if (!ctarray[i].getName().equals(name))
				    synchronized(ctarray[i].getOutputStream())  //one write at a time on each stream
				    {
					ctarray[i].getOutputStream().writeObject("Input from " + name + ":  " + o);
				    }
			    }		
			}
		    }		    
		}
		else
		    synchronized(objectout)
		    {
			objectout.writeObject("This server accepts only String objects");
		    }
	    }
    }
    catch(Exception e)
    {
	    e.printStackTrace();
    }
  }

  public ObjectOutputStream getOutputStream()
  {   
      return objectout;
  }
}

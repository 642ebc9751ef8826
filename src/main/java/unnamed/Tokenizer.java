/*
 * Splits a UTF-8 resource into whitespace-separated tokens and counts lines as it goes. current
 * always holds one character read ahead. The constructor skips leading whitespace, including a
 * byte-order mark at the start, so it rests on the first token. Each nextToken call reads to the
 * end of a token and then skips the whitespace after it. nextInt parses the next token as a
 * decimal int.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// 토크나이저
public final class Tokenizer
{
	private int lineNumber;
	private boolean atEnd;
	private int current;
	private InputStreamReader reader;
	private StringBuffer buffer;
	
	public Tokenizer(String path)
	{
		this(FightCanvas.openResource(Tokenizer.class,path));
	}
	
	private Tokenizer(InputStream stream)
	{
		lineNumber = 1;
		atEnd = false;
		buffer = new StringBuffer();
		
		try
		{
			reader = new InputStreamReader(stream, "UTF-8");
			while((current=reader.read())==32 || current==13 || current==10 || current==9 || current==0 || current==65279)
			{
				if(current==13) lineNumber++;
			}
		}
		catch(IOException exception)
		{
			exception.printStackTrace();
		}
	}
	
        public final String nextToken() throws IOException
        {
                // Once the stream is used up, further calls throw EOFException, so a caller can
                // read until that exception. lineNumber counts carriage returns only.
                if(atEnd || current==-1)
                        throw new EOFException();
                        
                buffer.delete(0, buffer.length());
                
                try
                {
                        while(current==32 || current==13 || current==10 || current==9 || current==0)
                        {
                                if(current==13) lineNumber++;
                                current = reader.read();
                        }

                        // A token ends at a space, carriage return, tab or end of stream, and NUL
                        // characters inside it are dropped. Example: "12 ab" yields "12", then
                        // "ab", then EOFException.
                        do
                        {
                                if(current!=0) buffer.append((char)current);
                                current = reader.read();
                        } while(current!=-1 && current!=32 && current!=13 && current!=9);

                        if(current==-1)
                                atEnd = true;
                        else
                        {
                                while(current==32 || current==13 || current==10 || current==9 || current==0)
                                {
                                        if(current==13) lineNumber++;
                                        current = reader.read();
                                }
                        }
                }
                catch(IOException e)
                {
                        throw e;
                }
                return buffer.toString();
        }
        public final int nextInt() throws NumberFormatException,IOException
        {
                return Integer.parseInt(nextToken());
        }
}

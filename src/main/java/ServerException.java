/**
 * A request the game's server refused; code is the status it answered.
 */
final class ServerException extends Exception 
{
    public int code;

    public ServerException(int code) 
    {
        super(new StringBuffer().append("server status ").append(code).toString());
        this.code = code;
    }
}

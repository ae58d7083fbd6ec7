/*
 * Pairs an outcome with an error string so helpers can return failures without throwing.
 */
package ge.ogres.magtifun;

/*
 * Holds either a result or an error message of an http request
*/
public class HTTPResult<T>
{
    private String errorMessage;
    private T      result;

    public T getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Needs both a missing error and a non-null result, so success(null) reports false while its
     * error message is also null.
     */
    public boolean isSuccess() {
        return errorMessage == null && result != null;
    }

    public static <T> HTTPResult<T> success(T result)
    {
        HTTPResult<T> newResult = new HTTPResult<T>();
        newResult.result = result;
        return newResult;
    }

    public static <T> HTTPResult<T> failure(String errorMessage)
    {
        HTTPResult<T> newResult = new HTTPResult<T>();
        newResult.errorMessage = errorMessage;
        return newResult;
    }
}

/**
 * One shared counter; tick returns true, then restarts, on every (thresh+1)th call.
 */
public final class FrameTicker
{
    private static int count = 0;

    public static final void reset()
    {
	count = 0;
    }

    public static final boolean tick(int thresh)
    {
	count++;

	if (count > thresh)
	{
	    count = 0;
	    return true;
	}

	return false;
    }
}

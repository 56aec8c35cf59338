/**
 * For a negative i, checkType compares the runtime class of obj with that of a plain Object kept
 * in a one-element array. It returns nothing and changes no state.
 */
public final class ObjectGuard
{

    public ObjectGuard()
    {
        guard = new Object[1];
        guard[0] = new Object();
    }

    public final void checkType(int i, Object obj, int type)
    {
        if(i < 0)
        {
            Object candidate = obj;
            Object defaultObj = guard[0];
            for(int idx = 0; idx < 1; idx++)
            {
                if(defaultObj.getClass() == candidate.getClass())
                    break;
            }

        }
    }

    private Object guard[];
}

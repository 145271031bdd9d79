package mellevex.actions;

import mellevex.imtables.IMBaseFieldManager;

// The filter fields of the Purge action's object filters
public class PurgeSelectorFieldManager extends IMBaseFieldManager
{
    public PurgeSelectorFieldManager(DcDelete action) {
    }
}

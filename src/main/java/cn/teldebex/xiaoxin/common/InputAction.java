/*
 * Lists the input actions, each constant overriding getActionValue with its own fixed string, such
 * as "upload_file" for ACTION_UPLOAD_FILE.
 */
package cn.teldebex.xiaoxin.common;

public enum InputAction
{
    ACTION_AT
    {
        @Override
        public String getActionValue()
        {
            return "at";
        }
    }
    
    ,ACTION_UPLOAD_FILE{
        @Override
        public String getActionValue()
        {
            return "upload_file";
        }
    }
    
    ,ACTION_1
    {
        @Override
        public String getActionValue()
        {
            return "action1";
        }
    }
    
    ,ACTION_2
    {
        @Override
        public String getActionValue()
        {
            return "action2";
        }
    }
    
    ,ACTION_3
    {
        @Override
        public String getActionValue()
        {
            return "action3";
        }
    }
    
 ;
    
    /**
     * Abstract, so a constant added without its own getActionValue body will not compile.
     */
    public abstract  String getActionValue();
}

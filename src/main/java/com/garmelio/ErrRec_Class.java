/*
 * Holds one error record as two strings: when it happened and the error's name.
 */
package com.garmelio;

/*****************************************************************
* class  for Error Record                                        *
*****************************************************************/

class ErrRec_Class
{
    public String time;
    public String Err_name;
}

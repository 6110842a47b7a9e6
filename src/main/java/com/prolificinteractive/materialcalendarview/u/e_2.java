package com.prolificinteractive.materialcalendarview.u;

public interface e_2 {
    /**
     * Shared default instance used when no other formatter is given.
     */
    e_2 a = new c_2();

}

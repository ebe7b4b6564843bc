// Stand-in for the outside framework cn.cerc.*: what a form method returns; execute() writes the response.
package cn.cerc.mis.core;

import java.io.IOException;

import jakarta.servlet.ServletException;

public interface IPage {
    IForm getForm();

    String execute() throws ServletException, IOException;
}

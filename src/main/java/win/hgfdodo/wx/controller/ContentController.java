/*
 * Maps GET / to the view named index and leaves rendering to whichever view resolver the
 * application configures.
 */
package win.hgfdodo.wx.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ContentController {
    private static final Logger log = LoggerFactory.getLogger(ContentController.class);

    @GetMapping("/")
    public ModelAndView html() {
        return new ModelAndView("index");
    }
}

package sba.common.service;

import static org.junit.Assert.*;

import org.junit.Test;

import sba.common.exc.ApplicationException;
import sba.common.service.sample.EchoService;

public class ServiceFactoryTest {
  @Test
  public void buildsTheImplementorInProcess() throws ApplicationException {
    EchoService service = (EchoService) ServiceFactory.getInstance(EchoService.class, new Object[] {"> "});
    assertEquals("> hi", service.echo("hi"));
    service.close();
  }
}

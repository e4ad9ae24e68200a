/*
 * Fieldless type; RegistrationThread passes a null of it from its SMS calls.
 */
package jp.elbeza.ccnmsg.service.registration;

public class RegistrationResultModel {
}

<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xrl="http://netkernel.org/xrl">
	<!-- The operand is the user's row (ID is empty for a new user); admin says whether the type may be
	     changed; errors holds an error (field, text) for each bad value. -->
	<xsl:param name="admin"/>
	<xsl:param name="errors" select="/.."/>
	<xsl:template match="/resultset">
		<html>
			<head><title><xrl:include><xrl:identifier>meta:photonk:pageTitle</xrl:identifier></xrl:include></title></head>
			<body>
				<form method="post" action="">
					<table>
						<xsl:call-template name="field"><xsl:with-param name="field">username</xsl:with-param><xsl:with-param name="value" select="row/USERNAME"/></xsl:call-template>
						<xsl:call-template name="field"><xsl:with-param name="field">name</xsl:with-param><xsl:with-param name="value" select="row/NAME"/></xsl:call-template>
						<xsl:call-template name="field"><xsl:with-param name="field">password</xsl:with-param><xsl:with-param name="value" select="row/PASSWORD"/></xsl:call-template>
						<tr>
							<td>type</td>
							<td>
								<xsl:choose>
									<xsl:when test="$admin='true'">
										<select name="type">
											<option value="0">guest</option>
											<option value="1"><xsl:if test="not(row/TYPE) or row/TYPE=1"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>member</option>
											<option value="2"><xsl:if test="row/TYPE=2"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>admin</option>
										</select>
									</xsl:when>
									<xsl:otherwise><input type="hidden" name="type" value="{row/TYPE}"/><xsl:value-of select="row/TYPE"/></xsl:otherwise>
								</xsl:choose>
							</td>
						</tr>
					</table>
					<input type="submit" name="submit" value="save"/>
					<input type="submit" name="submit" value="cancel"/>
					<xsl:if test="row/ID!=''"><input type="submit" name="submit" value="delete"/></xsl:if>
				</form>
			</body>
		</html>
	</xsl:template>
	<xsl:template name="field">
		<xsl:param name="field"/>
		<xsl:param name="value"/>
		<tr>
			<td><xsl:value-of select="$field"/></td>
			<td><input name="{$field}" value="{$value}"/></td>
			<td class="error"><xsl:for-each select="$errors/errors/error[field=$field]"><xsl:value-of select="text"/>. </xsl:for-each></td>
		</tr>
	</xsl:template>
</xsl:stylesheet>

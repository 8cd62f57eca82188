<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- The operand is the configuration; errors holds an error (field, text) for each bad setting, and
	     existing or init when the database was found or made. -->
	<xsl:param name="errors"/>
	<xsl:template match="/config">
		<html>
			<head><title>Control panel</title></head>
			<body>
				<h1>Control panel</h1>
				<xsl:if test="$errors/errors/existing"><p>The database is there.</p></xsl:if>
				<xsl:if test="$errors/errors/init"><p>The database was created.</p></xsl:if>
				<form method="post" action="/photonk/cp">
					<table>
						<xsl:for-each select="*">
							<tr>
								<td><xsl:value-of select="name()"/></td>
								<td>
									<xsl:choose>
										<xsl:when test="name()='useImageMagick'">
											<input type="checkbox" name="useImageMagick" value="true">
												<xsl:if test=".='true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
											</input>
										</xsl:when>
										<xsl:otherwise><input name="{name()}" value="{.}" size="50"/></xsl:otherwise>
									</xsl:choose>
								</td>
								<td class="error"><xsl:value-of select="$errors/errors/error[field=name(current())]/text"/></td>
							</tr>
						</xsl:for-each>
					</table>
					<input type="submit" value="save"/>
				</form>
				<a href="/photonk/">home</a>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
